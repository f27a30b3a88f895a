/*
 * Downloads boolean ad settings from a server over TLS and stores one value per SettingFlag.
 * onStartCommand starts a background thread, at most one at a time, which calls requestSettings.
 * That method opens a socket through createSocket, sends a length-prefixed JSON request and hands
 * the socket's input stream to readJson. createSocket builds its socket factory once from the
 * bundled PKCS12 keystore that loadKeyStore reads, and shares it through a static reference. A
 * flag missing from the reply gets its defaultValue; a failure is logged and stops the update.
 */
package dl.ad_settings;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class SyncService extends Service {
	private static final char[] authKey = "YOUR_API_KEY".toCharArray();
	/**
	 * Shared across instances and threads, and filled lazily by createSocket.
	 */
	private static final AtomicReference<SSLSocketFactory>
		socketFactory = new AtomicReference<>();
	/**
	 * True while a sync thread runs, so overlapping syncs are refused.
	 */
	private static final AtomicBoolean running
		= new AtomicBoolean(false);
	private static Socket createSocket(final Context context) throws IOException{
		SSLSocketFactory socketFactory = SyncService.socketFactory.get();
		if (socketFactory == null){
			final KeyStore keyStore = loadKeyStore(context);
			final TrustManagerFactory trustManagerFactory;
			try{
				trustManagerFactory = TrustManagerFactory.
					getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Because the trust managers are initialized with the bundled keystore, only
				// server certificates that chain to its entries are accepted, not the device's
				// system store.
				trustManagerFactory.init(keyStore);
			}catch (Throwable t){
				// Setup failures of any type are wrapped in IOException, the only checked
				// exception this method declares.
				throw new IOException(t);
			}
			final SSLContext sslContext;
			try{
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			}catch (Throwable t){
				throw new IOException(t);
			}
			// If two threads build a factory at once, only the first compareAndSet stores its
			// factory and the other adopts the stored one, so every caller uses the same factory.
			if (!SyncService.socketFactory.compareAndSet(null, socketFactory = sslContext.getSocketFactory())){
				socketFactory = SyncService.socketFactory.get();
			}
		}
		final SSLSocket socket = (SSLSocket) socketFactory.createSocket("api.example", 9192);
		// A read that waits 30 seconds for data throws SocketTimeoutException.
		socket.setSoTimeout(30000);
		// The server's certificate must name the host the socket was opened to.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			final SSLParameters parameters = socket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
		}else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("api.example", socket.getSession())){
			socket.close();
			throw new SSLPeerUnverifiedException("Certificate doesn't name api.example");
		}
		return socket;
	}
	private static InputStream requestSettings(final Context context) throws Throwable{
		final Socket socket = createSocket(context);
		JSONObject requestJson = new JSONObject();
		requestJson.put("auth", String.format("%s:%s", "api3", new String(authKey)));
		requestJson.put("method", 0);
		requestJson.put("id", 5);
		// getBytes uses the platform default charset.
		final byte[] bytes = requestJson.toString().getBytes();
		// Request: 2-byte length followed by the JSON payload
		try{
			final DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// writeShort sends the high byte first, so a 300-byte payload is preceded by 0x01
			// 0x2C.
			dataOutputStream.writeShort(bytes.length);
			dataOutputStream.write(bytes);
			dataOutputStream.flush();
		}catch (Throwable t){
			// On a write failure the socket is closed here, because no stream has been handed out
			// yet for the caller to close.
			socket.close();
			throw t;
		}
		// Once the request is sent, the socket is closed only when the caller closes the returned
		// stream.
		return socket.getInputStream();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId){
		// A null intent or a sync already running makes this a no-op; a second start during a sync
		// is dropped, not queued.
		if (intent != null && running.compareAndSet(false, true)){
			new Thread(() -> {
				try{
					final JSONObject jsonObject = readJson(requestSettings(SyncService.this));
					if (LogConfig.DEBUG){
						Log.i("dl-as::0.5.11", "Downloaded ad-settings: " + jsonObject);
					}
					for (SettingFlag flag: SettingFlag.values()){
						// optBoolean returns the flag's defaultValue when the key is absent or not
						// convertible to a boolean, so a reply without a key resets that flag to
						// its default.
						flag.setValue(SyncService.this, jsonObject.optBoolean(flag.getKey(SyncService.this), flag.defaultValue));
					}
				}catch (Throwable t){
					Log.e("dl-as::0.5.11", t.getMessage(), t);
				}finally{
					// Cleared in finally so that a failed sync still lets the next start run.
					running.compareAndSet(true, false);
				}
			}).start();
		}
		// With START_NOT_STICKY the service is not recreated after its process is killed until it
		// is started again.
		return START_NOT_STICKY;
	}
	private static JSONObject readJson(final InputStream is) throws Throwable{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead;
		final byte[] buf = new byte[65536];
		try{
			// Reading stops at end of stream, on interruption, or once more than 8192 bytes are
			// held. The check comes before each read, so with the 64 KiB buffer the total can
			// overshoot: 8000 bytes held plus a 5000-byte read gives 13000 before the loop ends.
			while (!Thread.currentThread().isInterrupted() && baos.size() <= 8192){
				bytesRead = is.read(buf);
				if (bytesRead < 0){
					break;
				}else if (bytesRead > 0){
					baos.write(buf, 0, bytesRead);
				}
			}
		}finally{
			// Closing the socket's input stream also closes the socket, which ends the ownership
			// taken over from requestSettings.
			is.close();
		}
		try{
			// Bytes are decoded with the platform default charset; an empty reply throws
			// JSONException, which the caller's catch logs.
			return new JSONObject(new String(baos.toByteArray()));
		}finally{
			baos.close();
		}
	}
	/**
	 * Any failure, such as a wrong password or malformed data, is rethrown as IOException after
	 * the resource stream is closed.
	 */
	private static KeyStore loadKeyStore(final Context context) throws IOException{
		try{
			final InputStream inputStream = new BufferedInputStream(context.getResources().openRawResource(RawResources.ks__api3));
			final KeyStore keyStore;
			try{
				keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(inputStream, "YOUR_KEYSTORE_PASSWORD".toCharArray());
			}catch (Throwable t){
				try{
					inputStream.close();
				}catch (Throwable ignore){
					// ignored
				}
				throw t;
			}
			inputStream.close();
			return keyStore;
		}catch (Throwable t){
			throw new IOException(t);
		}
	}
	@Override
	public IBinder onBind(final Intent intent){
		// Returning null means the service cannot be bound and is used only by starting it.
		return null;
	}
}
