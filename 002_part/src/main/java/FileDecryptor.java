/*
 * Decrypts a downloaded ".enc" file with a password-based DES cipher and writes the plaintext next
 * to it, replacing ".enc" and everything after it with ".tmp". The password is built in three
 * pieces during the method. The first eight bytes of the input serve as the salt. Failures are
 * reported through the caller's StringBuffer and the false return, not thrown.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FileDecryptor {
    public static boolean decrypt(String inputfile, StringBuffer error) {
        
        String key = "PLACEHOLDER_KEY_PART1";
        
        FileInputStream inf = null;
        FileOutputStream outf = null;
        try {    
            inf  = new FileInputStream(inputfile);
            key += "PLACEHOLDER_KEY_PART2";
            // The input stream is opened before this name check, so a missing file fails in the
            // catch first; a name without ".enc" returns false and the stream is closed in
            // finally.
            if (inputfile.indexOf(".enc") == -1) {
                error.append("Badly formed filename to decrypt.");
                return false;
            }

            // Example: "dir/core.jar.enc" becomes "dir/core.jar.tmp"; any text after the first
            // ".enc" is dropped.
            outf = new FileOutputStream(inputfile.substring(0,inputfile.indexOf(".enc")) + ".tmp");

            key += "PLACEHOLDER_KEY_PART3";

            PBEKeySpec pbeKeySpec = new PBEKeySpec(key.toCharArray());

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

            byte[] salt = new byte[8];
            // The salt must be the file's first eight bytes; everything after it is ciphertext.
            inf.read(salt);
            
            // The iteration count must match the one used for encryption, or the derived key
            // differs.
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 100);

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);

            int count;
            byte[] buffer = new byte[64];
            byte[] out;
            while((count = inf.read(buffer)) != -1) {
                out = cipher.update(buffer,0,count);
                if (out != null) outf.write(out);
            }

            // doFinal removes the padding; a padding mismatch throws here and is reported through
            // the catch.
            out = cipher.doFinal();
            if (out != null) outf.write(out);
            
            inf.close();
            outf.flush();
            outf.close();

            return true;
        }
        catch (Exception e) {
            error.append(e.getMessage());
            return false;
        }
        finally {
            try { if (inf != null) inf.close(); } catch (Exception e) {}
            try { if (outf != null) outf.close(); } catch (Exception e) {}
        }
  }
}
