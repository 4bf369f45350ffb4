/*
 * Runs a bound foreground service that records microphone audio as 8000 Hz mono 16-bit PCM and can
 * play back the result. A bound client gets the service through AlertMainBinder and calls
 * startCounting, which hands off to rec. In rec, one thread reads AudioRecord chunks into the
 * shared sounds list and a second thread drains that list into a .raw file. stopCounting calls
 * stopRec to end both threads, then writes a WAV header from createHeader followed by the raw
 * bytes into a .wav file. play loads that file into a MediaPlayer whose state is tracked in
 * playStatus.
 */
package jp.eldeza.apli.instantrecsoundbackground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainService extends Service {
	final static public String ACTION = "BackStageRecording Main Service";
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Set only by onBind and cleared by startCounting, so recording can start once per onBind
     * call; because onUnbind returns true, later binds go to onRebind, which leaves this flag
     * unchanged.
     */
    private boolean threadInitFlg = false;
    int mSound = 0;
    private SoundPool mSePlayer;

    private Context context = null;
    private String selFileName = null;
    /**
     * len and lenMax give the playback position as a fraction: play seeks to duration * len /
     * lenMax, so a 10000 ms file with len 3 and lenMax 12 seeks to 2500 ms.
     */
    private float lenMax = 0;
    private float len = 0;
    /**
     * 8000 samples a second of 16-bit mono is 16000 bytes a second, the byte rate that
     * createHeader writes.
     */
    private static int SAMPLE_RATE =8000;
    // サンプリング周波数Hz
    private volatile boolean isRecoding = false;
    private boolean isPlaying = false;
    private int audioBuf = 0;
    //audioBuf readおよびwriteで宣言用
    private AudioRecord audioRecord = null;
    private byte[] buffRec = null;
    private byte[] buffTrk = null;
    private MediaPlayer mp = null;
    Thread threadRec = null;
    Thread threadTrk = null;
    /**
     * Queue shared by the recording and writing threads, which add and remove chunks under a lock
     * on the list itself.
     */
    ArrayList<byte[]> sounds = null;
    private AccessSDCard SDCard = null;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    /** 再生状態制御 */
    private final int PLAYING_PAUSE = 1;
    private final int PLAYING_REPLAY = 2;
    private final int PLAYING_SET = 3;
    private final int PLAYING_RESET = 4;
    private final int PLAYING_STOP = 5;
    /** 再生状態 */
    private final int PLAYSTS_IDLE = 0;
    private final int PLAYSTS_INIT = 1;
    private final int PLAYSTS_PREP = 2;
    private final int PLAYSTS_START = 3;
    private final int PLAYSTS_PAUSE = 4;
    private final int PLAYSTS_STOP = 5;
    /**
     * Mirrors the MediaPlayer state so that play calls pause, stop or setDataSource only in the
     * states where they apply.
     */
    private int playStatus = PLAYSTS_IDLE;

    @Override
    public void onCreate(){
        super.onCreate();
        this.context = this.getApplicationContext();
        this.preferences = getApplicationContext().getSharedPreferences( "instantrecsoundbackground", MODE_PRIVATE );
        this.editor = preferences.edit();
        // The timestamped base name has no extension yet; it is stored under selFileName in
        // private preferences, and commit writes it synchronously.
        this.selFileName = "Voice_" + dateFormat.format(new Date());
        this.editor.putString("selFileName",selFileName);
        this.editor.commit();
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without microphone permission the method returns before startForeground, so the service
        // does not become a foreground service for this start.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=PackageManager.PERMISSION_GRANTED) {
            return START_NOT_STICKY;
        }
        NotificationManager notificationManager =(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //Notificationの通知チャンネル
        NotificationChannel notificationChannel=new NotificationChannel("service","",NotificationManager.IMPORTANCE_LOW);
        //Notificationチャンネルの説明をセット
        notificationChannel.setDescription("");
        //Notificationサウンドを無効化
        notificationChannel.setSound(null,null);
        //ライトを無効化
        notificationChannel.enableLights(false);
        //ライトカラーを青に
        notificationChannel.setLightColor(Color.BLUE);
        //バイブ
        notificationChannel.enableVibration(false);
        Notification notification=null;
        if(notificationManager!=null){
            //Notificationチャンネルの作成
            notificationManager.createNotificationChannel(notificationChannel);
            //長時間処理開始
            //Notification Builder
            notification=new Notification.Builder(this.getApplicationContext(),"service")
                    //必須
                    .setContentTitle("")
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    //任意項目
                    .setContentText("アプリを開始しました")
                    //オートキャンセル
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .build();
            // Notification id 1; startForeground runs only when the notification manager is
            // available.
            startForeground(1,notification);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mSePlayer != null) {
            mSePlayer.release();
            mSePlayer = null;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        threadInitFlg = true;
        return new AlertMainBinder();
    }

    class AlertMainBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public void onRebind(Intent intent) {
        // このサンプルではReBindingは使用しない
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds call onRebind instead of onBind.
        return true;
    }

    /**
     * 録音を開始する
     */
    public void startCounting() {
        // A call without a fresh bind stops the service instead of recording.
        if( !threadInitFlg ) {
            stopSelf();
            return;
        }
        this.threadInitFlg = false;
        this.SDCard = new AccessSDCard(context);
        // A new queue for each recording; rec's threads lock on this instance, so it must exist
        // before rec starts them.
        sounds = new ArrayList<byte[]>();
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            rec();
    }

    /**
     * 録音を停止し、rawファイルをwavファイルに変換する
     */
    public void stopCounting() throws Exception{
        this.stopRec();
        // The raw file holds header-less PCM, so its length is the data size; for 16000 bytes the
        // RIFF size field becomes 16036.
        File fraw = SDCard.getFile(selFileName + ".raw");
        File fwav = SDCard.getFile(selFileName + ".wav");
        FileInputStream in = new FileInputStream(fraw);
        FileOutputStream out = new FileOutputStream(fwav);
        out.write(createHeader(SAMPLE_RATE,(int)fraw.length()));
        // The whole recording is read into one array sized from the file length, looping because
        // read may return fewer bytes than requested.
        byte buffer[] = new byte[(int) fraw.length()];
        for (int offset = 0; offset < buffer.length;){
            int result = in.read(buffer, offset, buffer.length - offset);
            if (result < 0){
                    break;
            }
            offset += result;
        }
        out.write(buffer);
        in.close();
        out.close();
        SDCard.delete(selFileName + ".raw");
        // From here play loads the .wav file, since it builds its path from selFileName.
        selFileName = selFileName + ".wav";
        this.sounds.clear();
        Toast.makeText(this.context, "録音を終了しました", Toast.LENGTH_SHORT).show();
    }

    private void rec(){
        //最小バッファサイズの2倍
        audioBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
        //録音と再生ともに一度だけ呼ぶ
        if (isRecoding == true) {
            return;
        }
        isRecoding = true;
        this.threadRec = new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (isRecoding == true){
                    // A fresh array on each pass, because the previous one stays queued until the
                    // writer takes it; reusing it would overwrite audio not yet written.
                    buffRec = new byte[audioBuf];
                    synchronized (sounds) {
                        // More than 100 waiting chunks means the writer has fallen behind; the
                        // queue is dropped, losing that audio, and recording continues.
                        if (sounds.size() > 100) {
                            // This thread has no Looper, so the toast is shown from the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "バッファオーバーにより音飛びが発生しました", Toast.LENGTH_SHORT).show();
                                }
                            });
                            sounds.clear();
                        }
                    }
                    audioRecord.read(buffRec, 0, audioBuf);
                    synchronized (sounds) {
                        sounds.add(buffRec);
                    }
                }
                // Stop and release happen on this thread after the loop, so AudioRecord is not
                // released while a read is still using it.
                audioRecord.stop();
                audioRecord.release();
            }
        });
        this.threadTrk = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream writer = SDCard.ContinueStartBytesToSD( selFileName + ".raw", true);
                // After ■ the buffers still queued are written before the file is closed.
                while (isRecoding == true || !sounds.isEmpty()) {
                    synchronized (sounds) {
                        if (sounds.isEmpty()) {
                            continue;
                        }
                        // Takes the oldest chunk so data reaches the file in recording order; the
                        // write happens outside the lock so file I/O does not hold up the
                        // recording thread.
                        buffTrk = sounds.remove(0);
                    }
                    SDCard.ContinueWriteBytesToSD(buffTrk, writer);
                }
                SDCard.ContinueEndBytesToSD(writer);
            }
        });
        // Created after both threads are built but before either starts, since the recording
        // thread reads this field.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBuf);
        try {
            audioRecord.startRecording();
            this.threadRec.start();
            this.threadTrk.start();
            Toast.makeText(this.context, "録音を開始しました", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "当アプリの権限を未設定の場合は、スマホの「設定」から「アプリの権限」を選択し、当アプリの「マイク」をＯＮにしてください。", Toast.LENGTH_SHORT).show();
            // If startRecording or a thread start throws, stopRec clears isRecoding and joins the
            // threads; join returns at once for a thread that was never started.
            stopRec();
        }
    }

    public void stopRec(){
        if (isPlaying){
            play(this.PLAYING_STOP);
            isPlaying = false;
        }
        this.playStatus = PLAYSTS_STOP;
        boolean isJoining = true;
        // Clearing the flag ends the recording loop, while the writer loop keeps going until the
        // queue is empty.
        this.isRecoding = false;
        if (this.threadRec != null) {
            // join is retried after an interrupt, so this only moves on once the thread has ended.
            while (isJoining){
                try {
                    // The recording thread is joined first so that no chunk is added after the
                    // writer's final drain.
                    this.threadRec.join();
                    isJoining = false;
                } catch(InterruptedException e) {
                }
            }
            this.threadRec	= null;
        }
        isJoining = true;
        if (this.threadTrk != null) {
            while (isJoining){
                try {
                    this.threadTrk.join();
                    isJoining = false;
                } catch(InterruptedException e) {
                }
            }
            this.threadTrk	= null;
        }
        if (audioRecord != null) {
            this.audioRecord.release();
        }
        if (this.mp != null) {
            this.mp.release();
        }
        this.mp = null;
    }

    private byte[] createHeader(int freqCh, int size) {
        // Builds the little-endian fields of a 44-byte RIFF/WAVE header; with size 16000 and
        // freqCh 8000 this gives a chunk size of 16036 and a byte rate of 16000.
        byte[] sizeBf       = intToBytes(size+44-8); //チャンクサイズ＝データサイズ＋ヘッダサイズ(44)－「サイズバッファ(4)＋チャンクのID(4)」
        byte[] fmtSizeBf    = intToBytes(16);        //fmtチャンクのバイト数
        byte[] freqBf       = intToBytes(freqCh);    //サンプリング周波数 Freq (Hz)
        byte[] byteRateBf   = intToBytes(freqCh * 2); //1秒あたりのバイト数
        byte[] dataSizeBf   = intToBytes(size);      //データチャンクのバイト数

        final byte[] RIFF = {'R', 'I', 'F', 'F'};
        final byte[] WAVE = {'W', 'A', 'V', 'E'};
        final byte[] fmt  = {'f', 'm', 't', ' '};
        final byte[] format = {1, 0, 1, 0};         //リニアPCM(1)、モノラル(1)
        final byte[] blockAlign = {2, 0, 16, 0};    //ブロックサイズ(2)、サンプルあたりのビット数(16)
        final byte[] data = {'d', 'a', 't', 'a'};

        ByteArrayOutputStream head = new ByteArrayOutputStream();

        try {
            //RIFF
            head.write(RIFF);
            //WAVEチャンクサイズ(何バイト続くか）
            head.write(sizeBf);
            //WAVE
            head.write(WAVE);
            //fmt チャンク
            head.write(fmt);
            head.write(fmtSizeBf);
            head.write(format);
            head.write(freqBf);
            head.write(byteRateBf);
            head.write(blockAlign);
            //data チャンク
            head.write(data);
            //データ部分のバイト数 Data Size (Byte)
            head.write(dataSizeBf);
            // The catch exists because write(byte[]) declares IOException; both paths return the
            // bytes written so far.
            return head.toByteArray();
        } catch (IOException e) {
            return head.toByteArray();
        }
    }

    public void play(final int Status) {
        // Cleared on every call and set again only by the replay branch, so stopRec stops playback
        // only after a replay.
        isPlaying = false;
        switch(Status){
            //一時停止
            case PLAYING_PAUSE:
                // Pausing only from the started state keeps the call valid for MediaPlayer.
                if (this.mp != null && this.playStatus == PLAYSTS_START) {
                    this.mp.pause();
                    this.playStatus = PLAYSTS_PAUSE;
                }
                break;
            //再生
            case PLAYING_REPLAY:
                if (this.mp == null) {
                    this.mp = new MediaPlayer();
                    this.mp.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer Mp) {
                            isPlaying = false;
                            playStatus = PLAYSTS_STOP;
                            len = lenMax;
                            Toast.makeText(context, "再生が完了しました", Toast.LENGTH_SHORT).show();
                        }
                    });
                    try {
                        // New-player path: prepares synchronously, then starts at the saved
                        // fraction; with len and lenMax both 0 the float division gives NaN, which
                        // the int cast turns into 0.
                        this.mp.reset();
                        this.mp.setDataSource(SDCard.getPath() + this.selFileName);
                        this.playStatus = PLAYSTS_INIT;
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        this.mp.prepare();
                        this.playStatus = PLAYSTS_PREP;
                        int lenReset = (int)(this.mp.getDuration() * this.len / this.lenMax);
                        this.mp.seekTo(lenReset);
                        this.mp.start();
                        this.playStatus = PLAYSTS_START;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        // A paused player is still prepared, so it only seeks and resumes; a
                        // stopped one is reset to idle first, because setDataSource and prepare
                        // must run again.
                        if (this.playStatus != PLAYSTS_PAUSE) {
                            if (this.playStatus == PLAYSTS_STOP) {
                                this.mp.reset();
                            }
                            this.mp.setDataSource(SDCard.getPath() + this.selFileName);
                            this.playStatus = PLAYSTS_INIT;
                            this.mp.prepare();
                            this.playStatus = PLAYSTS_PREP;
                        }
                        int lenReset = (int) ((this.mp.getDuration() * this.len / this.lenMax));
                        // After completion len equals lenMax, so the next replay restarts from the
                        // beginning.
                        if (len >= lenMax){
                            lenReset = 0;
                            len = 0;
                        }
                        this.mp.seekTo(lenReset);
                        this.mp.start();
                        this.playStatus = PLAYSTS_START;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isPlaying = true;
                break;
            //初期化
            case PLAYING_SET:
                if (this.mp != null) {
                    try {
                        // Moves an existing player to the initialized state without preparing it.
                        this.mp.setDataSource(SDCard.getPath() + this.selFileName);
                        this.playStatus = PLAYSTS_INIT;
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            //リセット
            case PLAYING_RESET:
                if (this.mp != null) {
                    // reset returns the player to idle, the state in which setDataSource may be
                    // called.
                    this.mp.reset();
                    this.playStatus = PLAYSTS_IDLE;
                }
                break;
            //停止
            case PLAYING_STOP:
                // stop is called only from the started or paused state; afterwards the player
                // needs a reset before reuse, which the replay branch does.
                if (this.mp != null && (this.playStatus == PLAYSTS_START || this.playStatus == PLAYSTS_PAUSE)) {
                    this.mp.stop();
                    this.playStatus = PLAYSTS_STOP;
                }
                break;
        }
    }

    /**
     * Lowest byte first: 8000 (0x1F40) becomes {0x40, 0x1F, 0, 0}, and 16 becomes {16, 0, 0, 0}.
     */
    public static byte[] intToBytes(int value){
        return new byte[] {
                (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)
        };
    }
}
