/*
 * Background thread that answers UDP discovery probes: it binds a broadcast-enabled socket to the
 * given port on all interfaces and replies with the fixed msg bytes to the sender of each probe it
 * recognizes, until interrupt or onDestroy closes the socket.
 */
package us.velvivan.android.syncmate;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class DiscoveryListener extends Thread{
	DatagramSocket	socket=null;
	int port;
	DatagramPacket recvpacket;
	DatagramPacket sendpacket;
	byte[] buffer;
	byte[] msg;
	public void run() {
		try {
			// The socket is created unbound so that address reuse can be set before bind.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			socket.bind(new InetSocketAddress("0.0.0.0", port)); //$NON-NLS-1$
			buffer = new byte[2048];
			recvpacket = new DatagramPacket(buffer, buffer.length);
			sendpacket = new DatagramPacket(msg,msg.length);
			sendpacket.setData(msg);
		} catch (Exception e) {
		    Log.e("syncmate",Log.getStackTraceString(e)); //$NON-NLS-1$
		    interrupt();
		}
		
		while (!this.isInterrupted()) {
			try {
				// The one-second timeout lets the loop recheck isInterrupted; a timeout simply
				// restarts the wait.
				socket.setSoTimeout(1000);
				socket.receive(recvpacket);
			} catch (SocketTimeoutException te) {
				continue;
			} catch (Exception e) {
				e.printStackTrace(); 		
				System.out.println(e);
			}

			if ((recvpacket.getAddress() != null) && (recvpacket.getLength() != 0)) {
				String signature = new String(recvpacket.getData(), 0, recvpacket.getLength());
				int np = signature.indexOf("/");  //$NON-NLS-1$
				if (-1 != np) {
					// For example, "SYNCMATE/1" matches, while text with no slash or another
					// prefix is ignored.
					if (0 == signature.substring(0, np).compareTo("SYNCMATE")) { //$NON-NLS-1$
						try {
							sendpacket.setAddress(recvpacket.getAddress());
							sendpacket.setPort(recvpacket.getPort());	
							socket.setSoTimeout(250);
							socket.send(sendpacket);
						} catch (SocketTimeoutException te) {
							break;
						} catch (Exception e) {
							e.printStackTrace(); 			
							System.out.println(e);
						}
					}
				}
			}
			// receive shrinks the packet length to the last datagram, so it is reset to let longer
			// probes fit.
			recvpacket.setLength(buffer.length);
		}
		System.out.println("end discovery port");
	}
	public void interrupt() {
		super.interrupt();
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public void onDestroy() {
		super.interrupt();
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

    // Constructor
	public DiscoveryListener(int port,byte[] msg) {
		this.port = port;
		this.msg = msg;
	}
};
