/*
 * Starts a background thread that polls the shared memory file named swap forever. It reads up to
 * 1024 bytes at a time and prints each non-empty read as a message. Any exception prints its stack
 * trace and ends the whole JVM with status 1.
 */
package vpn.client;

import app.file.SharedMemoryFile;

/**
 * Prints the messages read from the shared memory file "swap".
 *
 */
public class SwapListener
{

    public static void startListener(String[] args)
    {
        Thread t = new Thread()
        {

            @Override
            public void run()
            {
                SharedMemoryFile file = new SharedMemoryFile("swap");
                while(true)
                {
                    try
                    {

                        // A fresh buffer is used for every read. Only the first size bytes are
                        // decoded, with the default charset.
                        byte[] buffer = new byte[1024];
                        int size = file.read(buffer);
                        if(size != 0)
                        {
                            System.out.println("message:" + new String(buffer, 0, size));
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            }
        };
        t.start();
    }

}
