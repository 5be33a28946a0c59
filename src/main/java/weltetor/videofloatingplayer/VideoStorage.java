/*
 * Keeps saved videos as file pairs in a hidden .BGvideo folder on external storage: a .bgvb text
 * file with MODE, TITLE and URL lines and a .bgvi PNG thumbnail with the same base name. saveEntry
 * writes a pair under a key derived from the url. loadEntries and hasUrl read back every .bgvb
 * file through readEntry, and removeByUrl deletes the first pair whose url matches. Nothing is
 * cached; each query rescans the folder.
 */
package weltetor.videofloatingplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public class VideoStorage {
    VideoEntry readEntry(File file){
        // The entry is created before any reading, so a read failure returns a partly filled entry
        // rather than null.
        VideoEntry entry=null;
        try{
            entry=new VideoEntry();
            FileReader fr=new FileReader(file);
            BufferedReader br=new BufferedReader(fr);

            String line=br.readLine();
            // Each value is the text after the first space, so "MODE: 1" gives 1.
            entry.mode=Integer.parseInt(line.substring(line.indexOf(' ')+1).trim());

            line=br.readLine();
            entry.title=line.substring(line.indexOf(' ')+1).trim();

            line=br.readLine();
            // Spaces in the stored url are turned into '/'.
            entry.url=line.substring(line.indexOf(' ')+1).trim().replace(' ','/');
            br.close();

            // The thumbnail is the file with the same base name and a .bgvi extension; decodeFile
            // returns null when it is missing.
            entry.thumbnail= BitmapFactory.decodeFile(new File(file.getAbsolutePath().substring(0,file.getAbsolutePath().lastIndexOf('.'))+".bgvi").getAbsolutePath());

        }catch(Exception e){
            e.printStackTrace();
        }
        return entry;
    }

    boolean saveEntry(int mode, String title, String url, Bitmap thumbnail){
        boolean success=true;
        String key;
        int copy=0;
        try{
            // Loops until a non-existing path is found; from the second round on the key gets a
            // number, so a collision yields a different file name.
            while(true){

                // The first round uses the bare key; the second adds "-1", e.g. "104116116112-1".
                key=toFileKey(url)+(copy==0?"":"-"+copy);
                copy++;
                String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/.BGvideo/"+key+".bgvb";

                File file=new File(path);
                if(!file.exists()){
                    // Creates the .BGvideo folder on the first save.
                    file.getParentFile().mkdirs();
                    FileWriter fw=new FileWriter(file);
                    BufferedWriter bw=new BufferedWriter(fw);

                    String toWrite = "MODE: "+mode +"\nTITLE: "+title+"\nURL: "+url;
                    // The PNG is first written under the key as .png, then renamed to .bgvi so it
                    // pairs with the .bgvb file.
                    File toSaveImage=new File(file.getParentFile(),key+".png");
                    FileOutputStream fos=new FileOutputStream(toSaveImage);

                    // A null thumbnail throws here, making saveEntry return false.
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();

                    bw.write(toWrite);
                    bw.close();
                    fw.close();

                    toSaveImage.renameTo(new File(toSaveImage.getParent(),key+".bgvi"));
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            success=false;
        }
        return success;
    }

    boolean hasUrl(String url){
        boolean hasUrl=false;
        Vector<VideoEntry> entries=loadEntries();
        for(VideoEntry entry:entries){
            // Exact match; only mode-1 entries are compared, because loadEntries filters the
            // others out.
            if(entry.url.equals(url)){
                hasUrl=true;
                break;
            }
        }
        return hasUrl;
    }
    File[] listVideoFiles(){
        File[] files = new File[0];
        File dir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.BGvideo/");
        File[] vFiles=dir.listFiles(new FileFilter(){
            @Override
            public boolean accept(File path) {
                return path.getName().endsWith(".bgvb");
            }});

        // listFiles returns null when the folder is missing, so an empty array is returned instead
        // and callers can loop without a null check.
        if(vFiles!=null&&vFiles.length>0){
            files=vFiles;
        }
        return files;
    }
    /**
     * Joins the decimal char codes of the first 10 characters (all of them if fewer) and keeps at
     * most 20 digits, e.g. "http" gives "104116116112".
     */
    String toFileKey(String text){
        String toReturn="";
        // Only the first 10 characters count, at 2 or 3 digits each, so up to 30 digits are cut to
        // 20.
        text=text.replace('/',' ');
        if(text.length()>10){
            text=text.substring(0,10);
        }
        for(int cnt=0;cnt<text.length();cnt++){
            toReturn=toReturn+((int)text.charAt(cnt));
        }
        if(toReturn.length()>20){
            toReturn=toReturn.substring(0,20);
        }
        return toReturn;
    }
    Vector<VideoEntry> loadEntries(){
        Vector<VideoEntry> entries=new Vector<>(1);
        File[] vFiles=listVideoFiles();
        if(vFiles!=null&&vFiles.length!=0){
            for(int cnt=0;cnt<vFiles.length;cnt++){
                VideoEntry entry=readEntry(vFiles[cnt]);
                // Entries whose mode is not 1 are left out of the result.
                if(entry.mode==1){
                    entries.addElement(entry);
                }
            }
        }
        return entries;
    }

    boolean removeByUrl(String url){
        File[] vFiles= listVideoFiles();
        boolean success=false;
        for(File vFile:vFiles){
            String vUrl=readEntry(vFile).url;

            if(vUrl.equals(url)){
                File img=new File(vFile.getAbsolutePath().substring(0,vFile.getAbsolutePath().lastIndexOf('.'))+".bgvi");

                // Success needs both deletions; the && skips the image when deleting the .bgvb
                // file fails.
                success=vFile.delete()&&img.delete();
                // Stops at the first match, so only one pair is removed even if the same url was
                // saved under suffixed keys.
                break;
            }
        }
        return success;
    }
}
