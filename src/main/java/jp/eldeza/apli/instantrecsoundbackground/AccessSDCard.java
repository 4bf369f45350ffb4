/*
 * Reads and writes app files in a folder under the app's external files directory, named after the
 * app. The constructor builds rootPath and decides once whether storage is usable. The byte and
 * string read/write methods check that decision before touching the disk. Streamed writes run in
 * three steps: ContinueStartBytesToSD opens a stream, ContinueWriteBytesToSD appends chunks to it,
 * and ContinueEndBytesToSD closes it; the caller holds the stream between calls. Failures show a
 * toast and return false or null instead of throwing.
 */
package jp.eldeza.apli.instantrecsoundbackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AccessSDCard {
    /**
     * Used for getExternalFilesDir, the app name string and every toast.
     */
    private Context cont;
    /**
     * Ends with a separator, so callers pass bare file names that are simply appended; if the
     * external files dir is /x/files and the app name is Rec, "a.txt" becomes /x/files/Rec/a.txt.
     */
    String rootPath = null;
    /**
     * Set only in the constructor from the mount state; false makes the byte and string methods
     * return false or null at once.
     */
    private boolean SDCardUseFlag = false;

    /**
     * コンストラクタ
     */
    public AccessSDCard(Context cont) {
        this.cont = cont;

        // SDカードのアプリ用ルートパス等を制作
        rootPath = cont.getExternalFilesDir(null)+ File.separator +cont.getString(R.string.app_name)+File.separator;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // SDカードがマウントされている

            File dir = new File(rootPath);
            if (!dir.exists()){
                // mkdir creates only the last folder, relying on the external files dir as parent;
                // failure just shows the toast, and the flag below still follows the mount state
                // alone.
                if (!dir.mkdir()) {
                    //ディレクトリ作成に失敗
                    Toast.makeText(
                            this.cont,
                            "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                            Toast.LENGTH_SHORT).show();

                }
            }
            SDCardUseFlag = true;
        } else {
            //SDカードがマウントされてない
            SDCardUseFlag = false;
        }

    }

    /**
     * ＳＤカードへのファイル書き込み
     * @param saveBytes
     * @param saveFileName
     * @param endFlag
     * @return 真：正常書き込み。偽：書き込み失敗。
     */
    public boolean writeBytesToSD(byte[] saveBytes,String saveFileName,boolean endFlag) {
        // endFlag is the FileOutputStream append flag: true appends to an existing file, false
        // replaces its contents.
        FileOutputStream fos = null;
        boolean ret = false;

        try {
            if (SDCardUseFlag == false) {
                ret = false;
                return ret;
            }

            // Returns true only after both write and close succeed.
            String savePath = rootPath + saveFileName;
            fos = new FileOutputStream(savePath,endFlag);
            fos.write(saveBytes);
            fos.close();
            //クローズ成功

            ret = true;
            return ret;

        } catch (IOException e) {
            //書込み失敗

            Toast.makeText(cont,
                    "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            ret = false;

            // fos stays null if the open itself threw, so only a stream that was opened gets
            // closed here.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * ＳＤカードへのファイル書き込み(開始処理）
     * @param saveFileName
     * @param endFlag
     * @return ファイル出力ストリーム。エラーの時はnull
    *
     */
    public FileOutputStream ContinueStartBytesToSD(String saveFileName,boolean endFlag) {
        // A stream returned here must be passed to ContinueWriteBytesToSD for each chunk and
        // finally to ContinueEndBytesToSD; endFlag chooses append or overwrite as in
        // writeBytesToSD.
        FileOutputStream fos = null;

        try {
            if (SDCardUseFlag == false) {
                return null;
            }

            String savePath = rootPath + saveFileName;

            fos = new FileOutputStream(savePath,endFlag);
            return fos;

        } catch (Exception e) {
            //書込み失敗

            Toast.makeText(cont,
                    "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                    Toast.LENGTH_SHORT).show();
            return null;
        }

    }


    /**
     * ＳＤカードへのファイル書き込み(ループ時）エラーの時は一旦閉じる。
     * @param saveBytes
     * @param fos
     * @return 真：成功　偽：失敗
     *
     */
    public boolean ContinueWriteBytesToSD(byte[] saveBytes, FileOutputStream fos) {
        boolean ret = false;
        try {
            if (SDCardUseFlag == false) {
                ret = false;
                return ret;
            }

            // A null chunk returns false without writing and leaves the stream open, unlike an I/O
            // error.
            if (saveBytes == null) {
                return false;
            }
            fos.write(saveBytes);

            return true;

        } catch (IOException e) {
            //書込み失敗

            Toast.makeText(cont,
                    "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                    Toast.LENGTH_SHORT).show();


            // After a write error the stream is closed here, so the caller must stop using it and
            // open a new one with ContinueStartBytesToSD.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {

                }
            }
        }
        return false;
    }

    /**
     * ＳＤカードへのファイル書き込み(終了）
     * @param fos
     * @return 真：成功　偽：失敗
     *
     */
    public boolean ContinueEndBytesToSD(FileOutputStream fos) {
        boolean ret = false;
        try {
            if (SDCardUseFlag == false) {
                ret = false;
                return ret;
            }

            // Returns true only when this close succeeds.
            fos.close();
            return true;

        } catch (IOException e) {
            //クローズ失敗

            Toast.makeText(cont,
                    "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();

            // Tries the close a second time after the first close threw.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * ＳＤカードからのファイル読み込み
     * @param filePath ファイル名
     * @return 読み込みデータ
     */
    public byte[] readBytesToSD(String filePath) {

        FileInputStream fis = null;
        // Returns the whole file, or null when storage is unmounted or the file cannot be read.
        byte[] saveBytes = null;
        try {
            if (SDCardUseFlag == false) {
            return saveBytes;
            }

            String savePath = rootPath + filePath;

            fis = new FileInputStream(savePath);
            // Array is sized to the whole file length from its channel, cast to int; a 10-byte
            // file gives a 10-byte array.
            saveBytes = new byte[(int) fis.getChannel().size()];
            // readFully keeps reading until the array is full; an early end throws EOFException,
            // which the IOException catch turns into null.
            new DataInputStream(fis).readFully(saveBytes);
            fis.close();

        } catch (IOException e) {
            Toast.makeText(cont,
                    "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            saveBytes = null;

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return saveBytes;
    }

    /**
     * ＳＤカードへの文字書き込み
     * @param saveStr
     * @param saveFileName
     * @param endFlag
     * @return 真：正常書き込み。偽：失敗。
     */
    public boolean writeStrToSD(String saveStr,String saveFileName,boolean endFlag) {
        boolean ret = false;
        try {
            // Encodes as UTF-8 and delegates, so the mount check and append rules of
            // writeBytesToSD apply; a null saveStr throws here and is caught, returning false.
            ret = writeBytesToSD(saveStr.getBytes("UTF-8"),saveFileName,endFlag);
        } catch (Exception e) {
            Toast.makeText(cont,
                    "ファイル書込に失敗しました。\n" +
                            "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * ＳＤカードからの文字読み込み
     * @param filePath
     * @return 読込文字列。エラー時はNULL
     */
    public String readStrToSD(String filePath) {
        String ret = null;
        // UTF-8 decoding must match the encoding used by writeStrToSD.
        byte[] saveBytes = readBytesToSD(filePath);

        try {
            // A null from readBytesToSD throws here and is caught below, returning null.
            ret = new String(saveBytes,"UTF-8");
        } catch (Exception e) {
            Toast.makeText(cont,
                    "スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }


    /**
     * ディレクトリにあるファイルの一覧を取得します。
     */
    public ArrayList<String> getFileList(){
        // Plain String.compareTo order: case-sensitive and by character code, so uppercase names
        // sort before lowercase.
        final class StringComparator implements Comparator<String> {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        }

        ArrayList<String> ret = new ArrayList<String>();

        ArrayList<String> fileList = new ArrayList<String>();
        File f = new File(rootPath);
        File[] files = f.listFiles();
        // ディレクトリが無い場合は空の一覧を返す
        if (files == null) {
            return ret;
        }
        for(int i=0; i<files.length; i++){
            // Hidden entries are left out of the list.
            if(files[i].isHidden()==false){
                fileList.add(files[i].getName());
            }
        }
        int size = fileList.toArray().length;
        String[] fileList2 = new String[size];
        for (int i = 0; i < size; i++) {
            fileList2[i] = fileList.toArray()[i].toString();
        }

        // Sorting ["b.txt", "a.txt", "A.txt"] gives ["A.txt", "a.txt", "b.txt"].
        Arrays.sort(fileList2, new StringComparator());
        for (int i = 0; i < size; i++) {
            ret.add(fileList2[i]);
        }
        return ret;
    }

    /**
     * No mount or existence check; the returned File may not exist.
     */
    public File getFile(String fileName){
        return new File(rootPath,fileName);
    }

    public void delete( String fileName) {
        File file = new File(rootPath + fileName);
        // The boolean result of delete is ignored, so a missing file or a failed delete passes
        // silently.
        file.delete();
    }

    public Bitmap loadBitmap(String saveFileName)throws Exception {
        String savePath = rootPath + saveFileName;
        // decodeFile returns null for a missing or undecodable file rather than throwing.
        return BitmapFactory.decodeFile( savePath ) ;
    }

    public String getPath(){
        return this.rootPath;
    }

}
