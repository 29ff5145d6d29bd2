package app.mobility;

import fenronor.pd.service.MobilityService;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

// Sends the service status to the clients bound to it
public final class ClientBinder {
	// Client -> service: register / unregister msg.replyTo.
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	// Service -> client: the status text, in the data Bundle under KEY_STATUS.
	public static final int MSG_SET_STATUS = 3;
	public static final String KEY_STATUS = "status";

	public final Channel messenger;
	/**
	 * Only the latest status is kept; a newer sendStatus replaces one not yet sent.
	 */
	public Message message;
	/**
	 * Registering the same replyTo twice keeps two entries, and one unregister removes only the
	 * first of them.
	 */
	public ArrayList<Messenger> clients = new ArrayList<Messenger>();

	public ClientBinder(MobilityService service) {
		messenger = new Channel();
	}

	// Sets the pending status message; DisplayUpdater sends it.
	public static void sendStatus(ClientBinder binder, String status) {
		// The message has no target handler; it is only ever carried by a Messenger.
		Message msg = Message.obtain(null, MSG_SET_STATUS);
		Bundle data = new Bundle();
		data.putString(KEY_STATUS, status);
		msg.setData(data);
		binder.message = msg;
	}

	// The query's encoding for the server: Base64 of its UTF-8 bytes.
	public static String encode(String query) {
		return Base64Encoder.encodeToString(query.getBytes(StandardCharsets.UTF_8));
	}

	// A Messenger over a main-looper handler that keeps the client list
	public final class Channel extends Handler {
		/**
		 * Clients send to this Messenger, and its messages are handled on the main looper.
		 */
		private final Messenger target = new Messenger(this);

		Channel() {
			super(Looper.getMainLooper());
		}

		public IBinder getBinder() {
			return target.getBinder();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REGISTER_CLIENT)
				clients.add(msg.replyTo);
			else if (msg.what == MSG_UNREGISTER_CLIENT)
				clients.remove(msg.replyTo);
			else
				super.handleMessage(msg);
		}

		// Sends a copy to each client; a dead client is dropped.
		public void sendToAll(Message msg) {
			if (msg == null)
				return;
			// Walks backwards so removing a dead client does not skip the one after it.
			for (int i = clients.size() - 1; i >= 0; i--) {
				try {
					// Each client gets its own copy from Message.obtain, so msg stays unchanged
					// for the next client.
					clients.get(i).send(Message.obtain(msg));
				} catch (RemoteException e) {
					clients.remove(i);
				}
			}
		}
	}
}
