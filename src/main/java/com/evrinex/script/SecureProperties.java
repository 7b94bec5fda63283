/*
 * Encrypts or decrypts one file with an EncryptionUtil built from the password argument. The
 * direction comes from the file name: a name ending ".encrypt" is decrypted into the same name
 * without that suffix, and any other file is encrypted into its name plus ".encrypt". The output
 * file is created or overwritten.
 */
package com.evrinex.script;

import com.evrinex.framework.util.EncryptionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SecureProperties
{

    private static void printUsage()
    {
        System.out.println("\nUsage: properties.cmd <filename> <password>\n");
        System.out.println("Note: Files to be decrypted must end with .encrypt");
    }

    public static void main(String[] args) throws Exception
    {
        // Both a file name and a password are needed; any further arguments are ignored.
        if (args == null || args.length < 2)
        {
            printUsage();
            return;
        }

        String filename = args[0];
        String password = args[1];

        if (!(new File(filename).exists()))
        {
            System.out.println("Invalid file - check spelling and try again.");
            return;
        }

        FileInputStream is = null;
        FileOutputStream os = null;

        try
        {
            EncryptionUtil encrypter = new EncryptionUtil(password);

            if (filename.endsWith(".encrypt"))
            {

                // The final ".encrypt" is removed. For example, "db.properties.encrypt"
                // gives "db.properties", and "x.encrypt.encrypt" gives "x.encrypt".
                String newFile =
                    filename.substring(0, filename.length() - ".encrypt".length());

                is = new FileInputStream(filename);
                // FileOutputStream truncates an existing file with this name, so an earlier plain
                // copy is replaced.
                os = new FileOutputStream(newFile);
                encrypter.decrypt(is, os);
            }
            else
            {
                is = new FileInputStream(filename);
                // For example, "db.properties" is encrypted into "db.properties.encrypt".
                os = new FileOutputStream(filename + ".encrypt");
                encrypter.encrypt(is, os);
            }
        }
        catch (Exception e)
        {
            // Errors are printed and not rethrown, so main still returns normally after a failed
            // run.
            System.out.println("Error encrypting/decrypting file: " +
                               e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
                os.close();
            }
            catch (Exception ioe)
            {
                ioe.printStackTrace();
            }
        }
    }
}
