/*
 * Fetches an XML update list on a background thread and parses each update element into an
 * updatelist entry. For each entry it chooses to unpack the file from bundled assets, download it,
 * or keep it, by comparing a stored or computed MD5 with the listed one. A download splits the
 * file into threadCount byte ranges fetched by parallel DownloadThread instances, which save their
 * progress in per-thread .txt files so a later run can resume. The checking thread handles one
 * entry at a time and waits by polling the static DownNext flag. After the last entry it calls
 * StartGame, and progress and errors reach MainActivity's handler as Message objects.
 */
package com.BraraFen.Android;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateBINManager
{
    public final static int _ANDROID_GAME_DEBUG = 0;
    /**
     * Number of parallel ranges per download, and also the number of progress files checked and
     * deleted per entry; for example, 4 threads and 1000 bytes give a blocksize of 250.
     */
    private int threadCount = 4;
    /**
     * Decremented under the class lock in each DownloadThread's finally; the thread that brings it
     * to zero decides how the entry ends.
     */
    private int runningThreadCount;// 还在下载的线程个数
    private boolean threadFailed;// 有线程下载失败
    private Context mContext;
    private Activity mActivity;
    /**
     * Set in DownloadFile to length / threadCount and read by every DownloadThread for its stop
     * check; the integer-division remainder goes to the last range.
     */
    private long blocksize;

    /**
     * One update element of the list: id comes from its first attribute, and the other fields come
     * from the text of child elements; a field stays null if its child is absent.
     */
    public class updatelist
    {
        private String id;
        private String filepathname;
        private String filename;
        private String md5;
        private String url;
        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFilepathname() {
            return this.filepathname;
        }

        public void setFilepathname(String filepathname) {
            this.filepathname = filepathname;
        }

        public String getFilename() {
            return this.filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getMd5() {
            return this.md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Rebuilt at START_DOCUMENT and read by DownloadThread through Downnumber; it stays null if
     * the fetch fails before parsing starts.
     */
    static List<updatelist> updatelists = null;

    static long Filesize;
    /**
     * Bytes of the current entry already on disk; reset per entry, then raised under the class
     * lock by resumed offsets and by each written chunk.
     */
    static int CurrentDownloadsSize = 0;
    /**
     * volatile so the polling loop in the checking thread sees writes made by download threads.
     */
    static volatile boolean DownNext = false;
    /**
     * Index in updatelists of the entry being handled; DownloadThread builds its file names from
     * it, so it must be set before threads start.
     */
    static int Downnumber = 0;
    /**
     * Read once when the object is created, so MainActivity's instance must already exist and
     * country must be non-null for the equals calls in run.
     */
    String country =  MainActivity.getMainActivity().country;


    public UpdateBINManager(Context context, Activity activity)
    {
        this.mContext = context;
        this.mActivity = activity;
        // All the work starts here; field initializers, including country, have already run before
        // the thread starts.
        new DownCheckThread().start();
    }

    class DownCheckThread extends Thread
    {
        @Override
        public void run()
        {
            Log.d("消息", "檢查補丁更新");

            updatelist updateone = null;
            // Each entry's filepathname is appended to this path without a separator, so the list
            // must supply any leading slash.
            String sdcardPath = mContext.getApplicationContext().getExternalFilesDir("").getAbsolutePath();
            try
            {
                String WebUrl;
                // TW or HK selects one list URL; any other country code selects the other.
                if (country.equals("TW") || country.equals("HK")) //是港台
                {
                    WebUrl = "https://updates-hk.example/LIST/androidupdata.xml";
                }else{
                    WebUrl = "https://updates-cn.example/LIST/androidupdata.xml";
                }

                URL getUrl = new URL(WebUrl);
                HttpURLConnection huc = (HttpURLConnection) getUrl.openConnection();
                InputStream inStream = huc.getInputStream();
                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(inStream, "UTF-8");
                // The event advances at the end of each pass through next(); a parse error ends
                // the loop and keeps the entries already added.
                int event = pullParser.getEventType();
                while (true) {
                    try {
                        if (event == XmlPullParser.END_DOCUMENT){
                            inStream.close();
                            break;
                        }
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                updatelists = new ArrayList<>();
                                break;
                            case XmlPullParser.START_TAG:
                                if ("update".equals(pullParser.getName()))
                                {
                                    updateone = new updatelist();
                                    updateone.setId(pullParser.getAttributeValue(0));
                                } else if (updateone != null) {
                                    if ("filepathname".equals(pullParser.getName())) {
                                        updateone.setFilepathname(pullParser.nextText());
                                    } else if ("filename".equals(pullParser.getName())) {
                                        updateone.setFilename(pullParser.nextText());
                                    } else if ("md5".equals(pullParser.getName())) {
                                        updateone.setMd5(pullParser.nextText());
                                    } else if ("url".equals(pullParser.getName())){
                                        updateone.setUrl(pullParser.nextText());
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if ("update".equals(pullParser.getName()))
                                {
                                    // Clearing updateone after adding it makes the code ignore
                                    // stray child tags between update elements.
                                    updatelists.add(updateone);
                                    updateone = null;
                                }
                                break;
                            default:
                                break;
                        }
                        event = pullParser.next();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (updatelists != null && updatelists.size()>0)
            {
                // Entries run strictly in list order, and each one's download or unpacking must
                // finish before the next begins.
                for (int i=0; i<updatelists.size(); i++)
                {
                    String FPath = sdcardPath + updatelists.get(i).getFilepathname();
                    CurrentDownloadsSize = 0;

                    //檢查是否有未完成下載的記錄文件
                    boolean backfileis = false;
                    // Files named filename1.txt through filename4.txt in the cache dir mean an
                    // earlier download was cut off; finding any one of them is enough.
                    for ( int z=1;  z<threadCount+1;  z++)
                    {
                        File backfile = new File(mContext.getApplicationContext().getExternalCacheDir().getAbsolutePath(),
                                updatelists.get(i).getFilename()  + z + ".txt");
                        if (backfile.exists())
                        {
                            backfileis = true;
                            break;
                        }
                    }

                    File resPathFile = new File(FPath);
                    // Sidecar holding the hash of the installed file, so later launches compare
                    // text instead of re-hashing.
                    File MD5file = new File(FPath+".md5");

                    boolean downis = false;
                    boolean Zipis = false;

                    // Three cases: file missing but bundled in assets means unpack; file present
                    // with no cut-off download means check the hash; anything else means download.
                    // For example, if the file exists and filename2.txt exists, the code downloads
                    // and resumes.
                    if (!resPathFile.exists() && GetAssets(updatelists.get(i).getFilename())) {
                        try {
                            // Downnumber and DownNext are set before unpacking so the wait loop
                            // below has a fresh flag.
                            Downnumber = i;
                            DownNext = false;
                            ZipUtils Zip = new ZipUtils(mContext,updatelists.get(i).getFilename(),sdcardPath);
                            Zip.execute();
                            Zipis = true;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (resPathFile.exists() && !backfileis)
                    {
                        if (MD5file.exists())
                        {
                            try {
                                System.out.println("resPathFile:" + ReadFile(FPath+".md5"));
                                System.out.println("updatelists:" + updatelists.get(i).getMd5());
                                // Compares the first line of the sidecar with the listed md5; a
                                // mismatch forces a download, and an exception leaves downis
                                // false.
                                if (!ReadFile(FPath+".md5").equals(updatelists.get(i).getMd5()))
                                {
                                    System.out.println("resPathFile:" + ReadFile(FPath+".md5"));
                                    System.out.println("updatelists:" + updatelists.get(i).getMd5());
                                    downis = true;
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (resPathFile.exists())
                        {
                            // With no sidecar, the code hashes the file itself; on a match it
                            // writes the sidecar so the next launch can skip hashing.
                            if (!GetMD5.getFileMD5(resPathFile).equals(updatelists.get(i).getMd5()))
                            {
                                System.out.println("resPathFile:" + GetMD5.getFileMD5(resPathFile));
                                System.out.println("updatelists:" + updatelists.get(i).getMd5());
                                downis = true;
                            }
                            else
                            {
                                try {
                                    WriteFile(FPath+".md5", updatelists.get(i).getMd5());
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else
                    {
                        downis = true;
                    }

                    if (downis)
                    {
                        // Downnumber must be set before DownloadFile, because the threads it
                        // starts read it to name their files.
                        Downnumber = i;
                        DownNext = false;
                        // DownloadFile returns once the threads have started, so completion is
                        // detected only by the polling below.
                        DownloadFile(updatelists.get(i).getUrl(), "/");
                        Message message = Message.obtain();
                        message.what = MainActivity.DOWN_FILE;
                        MainActivity.getMainActivity().handler.sendMessage(message);

                        // Waits in 100 ms steps, with no timeout, until DownNext becomes true.
                        while (!DownNext)
                        {
                            try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
                        }
                        try {
                            // Records the hash of resPathFile, the file under sdcardPath, as it
                            // stands after the wait.
                            WriteFile(FPath+".md5", GetMD5.getFileMD5(resPathFile));
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // An unpacked entry waits on the same flag and then records its hash.
                        if (Zipis)
                        {
                            while (!DownNext)
                            {
                                try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
                            }
                            try {
                                WriteFile(FPath+".md5", GetMD5.getFileMD5(resPathFile));
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Reached after all entries, including when the list is empty or could not be fetched.
            MainActivity.getMainActivity().StartGame();
        }
    }

    // 多線程下載
    private void DownloadFile(String url, String Downloadpath)
    {
        // A GET request probes the file. On 200 the code pre-sizes the cache file and starts the
        // threads; any other status sets DownNext so the entry is skipped.
        try
        {
            URL getUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            System.out.println("code :" + code);

            if(code == 200){
                //获取服务器返回回来的文件的大小
                long length = connection.getContentLength();
                // getContentLength returns an int, so the cast to int for the progress bar maximum
                // loses nothing.
                Filesize = length;
                MainActivity.getMainActivity().PBar.setMax( (int) length);
                // For example, a length of 1003 with 4 threads gives a blocksize of 250 and ranges
                // 0-249, 250-499, 500-749 and 750-1002.
                blocksize = length/threadCount;

                // Named by the last URL segment, while DownloadThread opens the file by the
                // entry's filename, so the two must match.
                File file = new File(mContext.getApplicationContext().getExternalCacheDir().getAbsolutePath() + Downloadpath, getFileName(url));
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                // Pre-allocating the file lets each thread seek straight to its own offset.
                raf.setLength(length);
                raf.close();
                // The count and the failure flag are reset before any thread starts, because each
                // thread decrements the count in its finally.
                runningThreadCount = threadCount;//还在下载的线程个数，一开始就是最大的线程个数
                threadFailed = false;
                for(int threadId=1;threadId<=threadCount;threadId++){
                    //每一个线程要下载的文件的开始和结束位置
                    long startIndex = (threadId-1)*blocksize;
                    long endIndex = threadId*blocksize-1;
                    if(threadId==threadCount){
                        endIndex = length - 1;
                    }
                    System.out.println("開啟線程："+threadId+"下載開始位置："+startIndex+"結束位置："+endIndex);
                    DownloadThread downLoadThread = new DownloadThread(url, threadId,startIndex, endIndex);
                    downLoadThread.start();
                }
            }
            else{
                // 404 or any other answer: the entry is skipped
                DownNext = true;
            }
            // Closes only the probe connection; each thread opens its own.
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the code reports DOWNLOAD_ERROR and sets DownNext, so the checking
            // thread moves on to the next entry.
            Message message = Message.obtain();
            message.what = MainActivity.DOWNLOAD_ERROR; // 連接失敗
            MainActivity.getMainActivity().handler.sendMessage(message);
            DownNext = true;
        }
    }

    //获取文件名
    private String getFileName(String path){
        // For example, ".../pack/data.bin" gives "data.bin"; a path with no slash gives
        // lastIndexOf -1, so the whole string is returned.
        int start = path.lastIndexOf("/")+1;
        return path.substring(start);
    }
    /**
     * Fetches one inclusive byte range with a Range header and writes it at that range's offset in
     * the shared cache file.
     */
    private class DownloadThread extends Thread{
        private int threadId;//线程id
        private long startIndex;//现在线程的开始下载位置
        private long endIndex;//现在线程的结束下载位置
        private String path;
        public DownloadThread(String path,int threadId, long startIndex, long endIndex) {
            this.path = path;
            this.threadId = threadId;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        @Override
        public void run() {
            try {
                // Bytes of this range completed so far, counting any resumed ones.
                int total = 0;

                // Holds one decimal number, the bytes of this range already done; for example,
                // thread 2 of data.bin uses data.bin2.txt.
                File positionFile = new File(mContext.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/"+updatelists.get(Downnumber).getFilename()+threadId+".txt");
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setRequestMethod("GET");
                if(positionFile.exists() && positionFile.length()>0){
                    FileInputStream fis = new FileInputStream(positionFile);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                    // Integer.valueOf throws on a non-numeric line, which fails this thread.
                    int lastPosition = Integer.valueOf(br.readLine());
                    System.out.println("上次线程"+threadId+"下载的大小："+lastPosition);
                    synchronized (UpdateBINManager.class) { CurrentDownloadsSize += lastPosition; }
                    // Skips the bytes already done; for example, range 250-499 with 100 saved
                    // resumes at 350.
                    startIndex += lastPosition;
                    total += lastPosition;
                    fis.close();
                }
                // The early return still runs finally, so the running count still drops.
                if (startIndex > endIndex) return; // 这一段上次已下载完
                connection.setRequestProperty("Range", "bytes="+startIndex+"-"+endIndex);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // The status code is only printed; the body is read whatever it is.
                int code =connection.getResponseCode();
                System.out.println("code="+ code);

                InputStream is = connection.getInputStream();
                File file = new File(mContext.getApplicationContext().getExternalCacheDir().getAbsolutePath()+"/"+updatelists.get(Downnumber).getFilename());
                System.out.println("下載到：" + mContext.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/"+updatelists.get(Downnumber).getFilename());
                // Each thread uses its own RandomAccessFile and writes only inside its own range.
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                //把文件的写入位置移动到startIndex
                raf.seek(startIndex);

                byte[] buffer = new byte[1024];

                int len = 0;
                while((len = is.read(buffer))!=-1){

                    // "rwd" makes each progress write go to storage at once; writing from offset 0
                    // never leaves stale digits, because total only grows.
                    RandomAccessFile rf = new RandomAccessFile(positionFile, "rwd");
                    raf.write(buffer,0, len);
                    total += len;
                    rf.write(String.valueOf(total).getBytes());
                    rf.close();

                    // The class lock is held because every thread adds to the same static counter.
                    synchronized (UpdateBINManager.class) { CurrentDownloadsSize += len; }

                    // One HANDLE_DOWNLOAD message is sent for each chunk of up to 1024 bytes.
                    Message message = Message.obtain();
                    message.what = MainActivity.HANDLE_DOWNLOAD; //修改下載進度
                    MainActivity.getMainActivity().handler.sendMessage(message);

                    // Stops once total reaches blocksize + 10; the last range exceeds blocksize by
                    // at most threadCount - 1 = 3 bytes, so it ends with the stream instead.
                    if (total >= blocksize+10)
                    {
                        System.out.println("total>=blocksize  线程" + threadId + "total:" +total+ "blocksize:" + blocksize);
                        break;
                    }
                }
                System.out.println("关闭" + threadId+ "total:" + total);
                is.close();
                raf.close();
            } catch (Exception e) {
                System.out.println("线程"+threadId + "出错");
                // Marks the entry as failed; a THREAD_ERROR message is sent for each thread that
                // fails.
                threadFailed = true;
                e.printStackTrace();
                Message message = Message.obtain();
                message.what = MainActivity.THREAD_ERROR; //下載失敗
                MainActivity.getMainActivity().handler.sendMessage(message);
            }
            finally{
                // finally runs after success, the early return and errors alike; the class lock
                // makes the count-down and the last-thread check atomic.
                synchronized (UpdateBINManager.class) {
                    System.out.println("线程"+threadId + "下载完毕了");
                    runningThreadCount--;
                    // If any thread failed, the progress files are kept for resuming, DownNext is
                    // set, and no DOWNLOAD_FINISH is sent.
                    if(runningThreadCount<1 && threadFailed){
                        // 有线程出错：不解压，保留记录文件，下次启动时续传
                        DownNext = true;
                    } else if(runningThreadCount<1){
                        // In this branch the progress files are deleted and DOWNLOAD_FINISH is
                        // sent; DownNext is not set in this branch.
                        System.out.println("所有的线程都工作完毕了。删除临时记录的文件");
                        for(int i =1;i<=threadCount;i++){
                            File f = new File(mContext.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/"+updatelists.get(Downnumber).getFilename() +i+".txt");
                            System.out.println(f.delete());

                        }
                        Message message = Message.obtain();
                        message.what = MainActivity.DOWNLOAD_FINISH; //下載完成
                        MainActivity.getMainActivity().handler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Replaces the file's contents with the string's bytes in the default charset, with no
     * newline; the code uses it for the .md5 sidecar.
     */
    public static void WriteFile(String fname,String message) throws Exception {
        //實例化對象。
        File f = new File(fname);
        //實例化輸出流對象。
        FileOutputStream out = new FileOutputStream(f);
        //輸出流寫入字節。
        out.write(message.getBytes());//一種快捷方式
        //關閉流對象
        out.close();
    }

    /**
     * Returns only the first line, or null for an empty file.
     */
    public static String ReadFile(String fileName) throws Exception {
        FileInputStream fis = new FileInputStream(fileName);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String txt = br.readLine() ;
        fis.close();
        return txt;
    }

    /**
     * Returns true only if the asset opens; any exception means false, and a false result leads
     * the caller to download instead of unpacking.
     */
    private boolean GetAssets(String fname)
    {
        try {
            InputStream is = mContext.getAssets().open(fname);
            is.close();
            System.out.println("找到了！");
            return true;
        } catch(Exception e) {
            System.out.println("没找到！");
            e.printStackTrace();
            return false;
        }
    }
}
