/*
 * Stand-in for the client security SDK (cn.ay.clinkapi), which can't be had here. It only lets
 * MainActivity compile and start: start(key) does nothing of the real service.
 */
package cn.ay.clinkapi;

public class Api {
    public void start(String key) {
    }
}
