/*
 * Background log writer thread fed by a static queue that every instance shares. WriteinLogFile
 * appends a "type^message" entry under the queue's lock and wakes the thread; run drains all
 * entries into <cache>/standstarterlogs/<type>_Logs.txt, then waits while the queue is empty. The
 * loop runs only while StandStarterService.serviceRunning is true, and it rechecks that flag only
 * after waking. File writes happen while the lock is held, so callers of WriteinLogFile block
 * during a drain.
 */
package ralleren.standstarter.classes;

import android.content.Context;
import android.util.Log;

import ralleren.standstarter.services.StandStarterService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class FileWriter_ITC extends Thread  {
    private static ArrayList<String> msgs_to_log = new ArrayList<>();

    private Context context;

    public FileWriter_ITC(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        while (StandStarterService.serviceRunning)
        {
            synchronized(msgs_to_log)
            {

                if (!(msgs_to_log.isEmpty())) {
                    try {
                        for (String msg : msgs_to_log) {
                            // The split happens only at the first ^: "Exception^a^b" gives type
                            // "Exception" and message "a^b", so a message may contain ^ but a type
                            // may not.
                            writeLogFile(msg.split("\\" + String.valueOf('^'), 2)[0], msg.split("\\" + String.valueOf('^'), 2)[1]);
                        }

                        msgs_to_log.clear();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else
                {
                    try
                    {
                        msgs_to_log.notifyAll(); // always notify sleeping partner before going to sleep
                        msgs_to_log.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Log.w("FileWriter", "wait on msgs_to_log interrupted");
                    }
                }

                super.run();
            }
        }
    }


    /* PUBLIC METHOD */
    public void WriteinLogFile(String sFileType, String message) {
        synchronized(msgs_to_log)
        {
            msgs_to_log.add(sFileType + '^' + message);
            msgs_to_log.notifyAll();
        }
    }

    /* PRIVATE METHOD */
    private void writeLogFile(String sFileType, String message) {
        File sttgs = new File(context.getCacheDir() + "/standstarterlogs/");
        // mkdir creates only the last directory level, which is enough because getCacheDir returns
        // an existing directory.
        if(!(sttgs != null && sttgs.exists() && sttgs.isDirectory())) {
            sttgs.mkdir();
        }

        String file_name = sFileType+"_Logs.txt";
        sttgs = new File(context.getCacheDir() + "/standstarterlogs/",file_name);

        try {
            FileWriter writer;

            if (!(sttgs.exists())) {
                writer = new FileWriter(sttgs,false);
            } else if (sttgs.length() < 1000000){
                writer = new FileWriter(sttgs, true);
            } else {
                // keep only the newer part of an oversized log: all of it read, less its oldest
                // 300000 characters
                char[] buffer = new char[(int) sttgs.length()];
                FileReader reader = new FileReader(sttgs);
                int count = 0, read;
                while ((read = reader.read(buffer, count, buffer.length - count)) > 0)
                    count += read;
                reader.close();

                writer = new FileWriter(sttgs,false);
                // Example: a 1,000,500-character file is rewritten as its last 700,500 characters,
                // and the new message is then appended.
                writer.write(buffer,300000,count-300000);
            }
            // Print the data in the LOG file
            writer.write("\n\n" + message);

            // Each entry is preceded by two newlines; on failure the error is printed and the
            // message is dropped.
            writer.flush();
            writer.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
