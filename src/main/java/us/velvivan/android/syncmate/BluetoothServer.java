package us.velvivan.android.syncmate;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothServer extends ProviderApi
{
    private static final String TAG = "syncmate";
    private static final boolean D = true;

    // Unique UUID for this application
    private static final UUID MY_UUID = UUID.fromString("906C635F-E96E-4A6A-BEB4-C67035A41BFA");

	// Name for the SDP record when creating server socket
	private static final String NAME = "SyncMateBT";

	// Member fields
	private final BluetoothAdapter mAdapter;
	private AcceptThread mAcceptThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_LISTEN = 1;     // now listening for incoming connections
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device

	/**
	 * Static, so the fallback is shared by every accept thread. Once it is set, all later loops
	 * use the blocking accept.
	 */
	private static boolean isTimeOutUnsupported = false;

	/**
	 * Constructor. Prepares a new BluetoothServer.
	 */
    public BluetoothServer(SyncMateService server)
	{
		super(server);

		// register action for BluetoothAdapter enable,disable
		server.mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	private synchronized void setState(int state)
	{
		if (D) Log.d(TAG, "setState() " + mState + " -> " + state);

		// Going back from connected to listening restarts the accept thread
		if (state == STATE_LISTEN && mState == STATE_CONNECTED)
		{
			if (mAcceptThread == null) {
				mAcceptThread = new AcceptThread();
				mAcceptThread.start();
			}
		}
		// Assigned only after the check above, because that check must see the previous state.
		mState = state;
	}

	/**
	 * Return the current connection state. */
	public synchronized int getState()
	{
		return mState;
	}

	/** check if Bluetooth is enabled*/
	@Override
	public boolean isBTEnabled()
	{
		return BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON;
	}

	/**
	 * Start the server. Specifically start AcceptThread
	 */
	@Override
	public synchronized void start()
	{
		if (D) Log.d(TAG, "start");

		// Cancel any thread attempting to make a connection
		setState(STATE_NONE);

		// Cancel any thread currently running a connection
		if (mConnectedThread != null)
		{
			// The earlier switch to STATE_NONE makes any running accept loop exit, since the loop
			// only runs while the state is STATE_LISTEN.
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// user preference
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_server.mContext);
		// Bluetooth Server device
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the preference is forced off, so later starts skip Bluetooth.
		if (adapter == null)
		{
			// Device does not support Bluetooth
			pref.edit().putBoolean("bluetoothServer", false).commit();
		} else
		{
			if (adapter.getState() == BluetoothAdapter.STATE_ON && pref.getBoolean("bluetoothServer", false))
			{
				// The state must be STATE_LISTEN before the thread starts; otherwise run() leaves
				// its loop at once.
				setState(STATE_LISTEN);

				// Start the thread to listen on a BluetoothServerSocket
				if (mAcceptThread == null) {
					mAcceptThread = new AcceptThread();
					mAcceptThread.start();
				}
			} else
			{
				// Cancel the thread that listeniing for incoming connections, if it's not null
				if (mAcceptThread != null)
				{
					mAcceptThread.cancel();
					mAcceptThread = null;
				}
			}
		}
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * @param socket  The BluetoothSocket on which the connection was made
	 * @param device  The BluetoothDevice that has been connected
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		if (D) Log.d(TAG, "connected");

		// Set to NONE first so that the ConnectedThread cancel below moves NONE -> LISTEN. That
		// transition does not spawn a new accept thread in setState().
		setState(STATE_NONE);

		// Cancel the thread that is currently running a connection, if nonnull
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Cancel the accept thread, if it is not null, because we only need to connect to one device
		if (mAcceptThread != null)
		{
			// When this is called from the accept thread itself, this closes its own server
			// socket. Its loop then ends because the state becomes CONNECTED.
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		// Close former work connection
		try
		{
			if (m_server.work != null)
			{
				m_server.work.close();
				Log.i(TAG, "Close work connection");
			}
		} catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}

		// Shows a notification while this service is running.
		showNotification(device.getName());

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		setState(STATE_CONNECTED);
	}

	/**
	 * Stop the server
	 */
	@Override
	public synchronized void stop()
	{
		if (D) Log.d(TAG, "stop");

		// NONE first, for the same reason as in connected(): cancelling the connection must not
		// start a new accept thread.
		setState(STATE_NONE);

		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
			// The cancel ends in connectionLost(), which set STATE_LISTEN again.
			setState(STATE_NONE);
		}

		if (mAcceptThread != null)
		{
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	/**
	 * Indicate that the connection was lost and restart listening
	 */
	private void connectionLost()
	{
		// Listening resumes only if the previous state was STATE_CONNECTED; see setState().
		setState(STATE_LISTEN);
	}

	// Runs while waiting for incoming connections
	private class AcceptThread extends Thread
	{
		// The local server socket
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread()
		{
			BluetoothServerSocket tmp = null;
			// Create a new listening server socket
			try
			{
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e)
			{
				Log.e(TAG, "listen() failed", e);
			}
			// Null if listen failed; run() then returns without accepting.
			mmServerSocket = tmp;
		}

		@Override
		public void run()
		{
			if (D) Log.d(TAG, "BEGIN mAcceptThread" + this);
			setName("AcceptThread");
			BluetoothSocket socket = null;

			if (mmServerSocket == null)
				return;

			long start = 0;
			// Listen to the server socket if we're not connected
			while (mState == STATE_LISTEN)
			{
				try
				{
					// This is a blocking call and will only return on a
					// successful connection or an exception
					if (SyncMateService.mApi8Available || isTimeOutUnsupported)
						socket = mmServerSocket.accept();
					else
					{
						start = System.currentTimeMillis();
						// A 1 s timeout returns control often enough for the loop to re-check
						// mState, and takes longer than the 500 ms that marks it unsupported.
						socket = mmServerSocket.accept(1000);
					}
				} catch (IOException e)
				{
					// A failure within 500 ms of a timed accept, while still listening, sets the
					// static flag. This thread and all later ones then block without a timeout.
					if (!isTimeOutUnsupported && mState == STATE_LISTEN && System.currentTimeMillis() - start < 500)
					{
						isTimeOutUnsupported = true;
						Log.i(TAG, "timeout for listen is unsupported!");
					}
					// cancel() sets STATE_NONE before closing the socket, so the exception caused
					// by that close ends the loop here. Other failures retry.
					if (mState == STATE_NONE)
					{
						Log.e(TAG, "accept() failed", e);
						break;
					}
					continue;
				}

				// If a connection was accepted
				if (socket != null)
				{
					// Locked on the server so the state check and connected() cannot interleave
					// with start() or stop().
					synchronized (BluetoothServer.this) {
						switch (mState) {
							case STATE_LISTEN:
								// While a sync runs, the else branch has no break and falls
								// through to the close below, which rejects the socket.
								if (!m_server.nowSyncing)
								{
									// Situation normal. Start the connected thread.
									connected(socket, socket.getRemoteDevice());
									break;
								} else
									Log.i(TAG, "Now syncing, so reject BT connection");
							case STATE_CONNECTED:
							case STATE_NONE:
								// Either not ready or already connected. Terminate new socket.
								try {
									socket.close();
								} catch (IOException e) {
									Log.e(TAG, "Could not close unwanted socket", e);
								}
								break;
						}
					}
				}//if(socket!=null)
			}//while(mState==STATE_LISTEN)
			if (D) Log.i(TAG, "END mAcceptThread");
		}
		public void cancel()
		{
			Log.d(TAG, "cancel " + this);
			try {
				// The state is set before closing, so run() treats the resulting accept exception
				// as a stop request.
				setState(STATE_NONE);// stop loop in thread run()
				mmServerSocket.close();
			} catch (Exception e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device.
	 * It handles all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends SyncMateService.workConnection
	{
		private BluetoothSocket btSocket;
		public ConnectedThread(BluetoothSocket socket)
		{
			// workConnection is an inner class of SyncMateService, so its constructor needs
			// m_server as the enclosing instance.
			BluetoothServer.this.m_server.super(null);
			Log.d(TAG, "create ConnectedThread");
			btSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e)
			{
				Log.e(TAG, "temp sockets not created", e);
			}

			// Both streams stay null if either lookup failed.
			socketIs = tmpIn;
			socketOs = tmpOut;
		}
		@Override
		boolean isConnected()
		{
			return btSocket != null;
		}

		/**
		 * Cancel connecting socket and server connection.
		 */
		@Override
		public void cancel()
		{
			super.cancel();
			if (btSocket != null)
			{
				try
				{
					btSocket.close();
				} catch (Exception e)
				{
					Log.e(TAG, "close() of connect socket failed.", e);
				} finally {
					btSocket = null;
				}
			}
			// Always ends with connectionLost(). It restarts listening only when the state was
			// still STATE_CONNECTED.
			connectionLost();
		}
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification(String name)
	{
		Notification notification;
		CharSequence text = String.format(m_server.getText(R.string.service_connect_bt).toString(), name);

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(m_server, 0,
				new Intent(m_server, NotificationActivity.class), 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On O and later a notification needs a channel id. It is shown only if a channel with
			// this id is registered.
			notification = new Notification.Builder(m_server.getApplicationContext(), "CHANNEL1_ID")
					.setContentTitle(m_server.getText(R.string.service_label))
					.setContentText(text)
					.setSmallIcon(R.drawable.sync)
					.setContentIntent(contentIntent)
					.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(m_server.getApplicationContext())
					.setContentTitle(m_server.getText(R.string.service_label))
					.setContentText(text)
					.setSmallIcon(R.drawable.sync)
					.setContentIntent(contentIntent);
			notification = builder.build();
		}
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Send the notification.
		m_server.mNM.notify(SyncMateActivity.NOTIFICATION_ID, notification);
	}// showNotification()

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// start() re-reads the adapter state and preference, so turning Bluetooth off stops
			// listening and turning it on resumes it.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				//restart bluetooth server
				start();
				Handler handler = m_server.mHandler;
				if (handler != null)
				{
					if (isBTEnabled())
						handler.sendMessage(handler.obtainMessage(SyncMateService.MESSAGE_BT_ON));
					else
						handler.sendMessage(handler.obtainMessage(SyncMateService.MESSAGE_BT_OFF));
				}
			}
		}
	};
}
