/*
 * Writes exception text to the log files and shows a message to the user. LogException prefixes
 * sData with a timestamp and queues it as an "Exception" entry through a FileWriter_ITC thread. It
 * then shows sToastData in a snackbar when a CoordinatorLayout is given, and in a toast otherwise.
 * getAllFiles lists the *_Logs.txt files that the thread writes.
 */
package ralleren.standstarter.classes;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalExceptions {
    FileWriter_ITC fileWriterItc;
    Context mcontext;
    CoordinatorLayout coordinatorLayout;
    public void LogException(Context context, final CoordinatorLayout coordinatorLayout, final String sData, final String sToastData)
    {
        try {
            this.coordinatorLayout = coordinatorLayout;
            this.mcontext = context;

            if(sData!=null) {
                // Text containing "WriteinLogFile" is not written to the file, but it is still
                // shown.
                if (!(sData.contains("WriteinLogFile"))){

                    if (context != null) {
                        String logMessage = "(" + Common.getFormatedDateTime() + ") " + sData;

                        WriteinLogFile(context, "Exception", logMessage);
                    }
                }


                // sToastData must be non-null whenever sData is; a null throws and is only logged
                // by the catch. An empty string shows nothing.
                if (sToastData.length() > 0) {
                    if (coordinatorLayout == null) {
                        if (context != null)
                            Common.showToast(context, sToastData, Toast.LENGTH_LONG);
                    } else
                        Common.createSnackBar(coordinatorLayout, sToastData, "DISMISS", Snackbar.LENGTH_INDEFINITE, true);

                }
            }

        } catch (Exception e1) {
            Log.w("LogException", e1.toString());
            e1.printStackTrace();
        }
    }

    public static List<File> getAllFiles(Context context){
        File sttgs = new File(context.getCacheDir() + "/standstarterlogs/");
        List<File> filelist = new ArrayList<>();

        // Returns null when the folder is missing or empty, but an empty list when it holds only
        // other files.
        if(sttgs.list() != null && sttgs.list().length > 0){
            File[] files = sttgs.listFiles();
            for(File file:files){
                if(file.getName().endsWith("_Logs.txt")){
                    filelist.add(file);
                }
            }
        }
        else {
            return null;
        }
        return filelist;
    }
    /* PUBLIC METHOD */
    public void WriteinLogFile(Context context, String sFileType, String message) {

        // Starts a new writer thread when none exists or the old one has terminated; every thread
        // drains the same static queue.
        if (fileWriterItc == null || (fileWriterItc.getState() == Thread.State.TERMINATED)) {
            fileWriterItc = new FileWriter_ITC(context);
            fileWriterItc.start();
        }

        fileWriterItc.WriteinLogFile(sFileType, message);
    }
}
