/*
 * Replacement for the update site of the launcher (002_part), for this machine.
 *
 *   java stubs/UpdateSite.java serve <port> <folder>
 *       serves the files of <folder> at their request paths on 127.0.0.1:<port>
 *       (/i3s/download/updates/I3SSpot_Version.txt is <folder>/i3s/download/updates/I3SSpot_Version.txt);
 *       a path with no file gets 404. The launcher reaches it through
 *       -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *   java stubs/UpdateSite.java encrypt <file>
 *       writes <file>.enc in the form that FileDecryptor reads: 8 random salt bytes, then the
 *       file encrypted with PBEWithMD5AndDES, FileDecryptor's key and 100 iterations.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.sun.net.httpserver.HttpServer;

public class UpdateSite {

	// the key that FileDecryptor puts together from its three parts
	static final String key = "PLACEHOLDER_KEY_PART1" + "PLACEHOLDER_KEY_PART2" + "PLACEHOLDER_KEY_PART3";

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && args[0].equals("serve")) {
			serve(Integer.parseInt(args[1]), new File(args[2]));
			System.out.println("Serving " + args[2] + " on 127.0.0.1:" + args[1]);
		}
		else if (args.length == 2 && args[0].equals("encrypt")) {
			encrypt(new File(args[1]));
		}
		else {
			System.err.println("Usage: UpdateSite serve <port> <folder> | encrypt <file>");
			System.exit(1);
		}
	}

	/**
	 * Serves the files of folder on 127.0.0.1:port until the program ends.
	 */
	static HttpServer serve(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// through a proxy the request names the whole URL; only its path counts
			File file = new File(folder, URI.create(exchange.getRequestURI().toString()).getPath());
			if (file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
			else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Writes file.enc: 8 random salt bytes, then the encrypted file.
	 */
	static File encrypt(File file) throws Exception {
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(key.toCharArray())),
				new PBEParameterSpec(salt, 100));
		File enc = new File(file.getPath() + ".enc");
		OutputStream out = Files.newOutputStream(enc.toPath());
		out.write(salt);
		out.write(cipher.doFinal(Files.readAllBytes(file.toPath())));
		out.close();
		return enc;
	}
}
