/*
 * Runs SSDP discovery on a background request that repeats with a fixed delay. Each pass
 * multicasts one M-SEARCH, then reads replies until the socket times out or fails, or until
 * shutdown() clears the running flag. Replies whose start line is an HTTP 200 status go to the
 * subclass's parseHeaderValues, which fills discoveredItems and publishes results. Progress is
 * sent through the discovery subscription as one event object tagged Running, Processed and
 * Finish. closeSocket() shares its monitor with start() and shutdown().
 */
package dssl.client.services;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.function.Supplier;
import dssl.client.network.Connection;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Scanner;

import timber.log.Timber;

/**
 * Base class for SSDP discovery,
 * performed by a background request that is repeated periodically
 */
public abstract class DiscoveryBase<DiscoveredItem, EventToSpam>
{
    public static final int DISCOVERY_PROCESSING_TIMEOUT = 20000; // ms
    /**
     * 20000 * 4 = 80000 ms between discovery passes.
     */
    public static final int DISCOVERY_REPEATING_TIMEOUT = DISCOVERY_PROCESSING_TIMEOUT * 4; // ms

    protected static final String LOCATION = "LOCATION";
    protected static final String USN = "USN";
    public static final String HTTP_OK_RESPONSE = "HTTP/1.1 200 OK";

    protected boolean mRunning = false;
    private DatagramSocket clientSocket = null;
    protected Subscription subscription = SubscriptionWindow.getDiscoverySubscription();
    /**
     * Keyed by an id the subclass chooses; cleared on shutdown(), so a restart finds every item
     * again.
     */
    public HashMap<String, DiscoveredItem> discoveredItems = new HashMap<>();
    /**
     * Initialised before the constructor body runs; getClass() yields the subclass name, not
     * DiscoveryBase.
     */
    protected Request periodical_discovery_request = Connection.makeBackgroundRequest(getClass().getSimpleName());
    protected EventToSpam eventToSpam;

    public DiscoveryBase(Supplier<EventToSpam> eventToSpamSupplier)
    {
        periodical_discovery_request.addHandler(new DiscoveryProcess());
        periodical_discovery_request.repeatWithDelay(DISCOVERY_REPEATING_TIMEOUT);
        // The supplier is called once, and that single event object is reused for every status
        // message.
        eventToSpam = eventToSpamSupplier.get();
    }

    public synchronized void start()
    {
        mRunning = true;
        periodical_discovery_request.restart();
    }

    public synchronized void shutdown()
    {
        // Clearing the flag stops the receive loop after its current iteration, and closing the
        // socket makes a blocked receive fail at once.
        mRunning = false;

        closeSocket();
        periodical_discovery_request.cancel();
        discoveredItems.clear();
    }

    /**
     * Treats the text as alternating name:value pairs split only by colons, so a value ends at the
     * next colon. For "USN:host:SERV:guid" and name SERV: the first name USN spans 0..3 and its
     * value ends at the colon at 8. The next name runs from 9 to the colon at 13 and matches. No
     * colon follows, so "guid" is returned. An absent name gives null.
     */
    protected String parseHeaderValue(final String headerRaw, final String headerName)
    {
        int iSeparator = headerRaw.indexOf(':');
        int iNextStart = -1;

        while(iSeparator > 0)
        {
            iNextStart++;
            String name = headerRaw.substring(iNextStart, iSeparator).trim();
            iSeparator++;
            iNextStart = headerRaw.indexOf(':', iSeparator);

            if(headerName.equalsIgnoreCase(name))
            {
                if(iNextStart < 0)
                    return headerRaw.substring(iSeparator).trim();
                else
                    return headerRaw.substring(iSeparator, iNextStart).trim();
            }

            // Move to next name/value pair
            if(iNextStart > 0)
                iSeparator = headerRaw.indexOf(':', iNextStart + 1);
            else
                iSeparator = iNextStart;
        }

        return null;
    }

    private String parseStartLine(final String data)
    {
        return new Scanner(data).nextLine();
    }

    private String parseStartLine(DatagramPacket datagramPacket)
    {
        return parseStartLine(new String(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
    }

    protected abstract void parseHeaderValues(DatagramPacket receivePacket);

    private synchronized void closeSocket()
    {
        if(clientSocket != null)
        {
            clientSocket.close();
            clientSocket = null;
        }
    }

    protected class DiscoveryProcess extends BaseResponseHandler
    {
        @Override
        public void reset(Response response)
        {
            closeSocket();
        }

        @Override
        public void restart(Response response)
        {
            try
            {
                closeSocket();
            }
            catch(Exception ignored)
            {
                Timber.e("onRestart socket closing error");
            }
        }

        @Override
        public void process(Response response)
        {
            // Without an availability receiver the Wi-Fi check is skipped; returning here sends no
            // Finish.
            if(MainActivity.availabilityReceiver != null && !NetworkAvailability.Receiver.isWiFiConnected())
            {
                Timber.d("No WiFi connection.");
                return;
            }

            subscription.send(eventToSpam, Subscribe.Tags.Running);

            InetAddress mcastaddr = null;

            try
            {
                // The standard SSDP multicast group, given as a literal address, so no name lookup
                // is needed.
                mcastaddr = InetAddress.getByName("239.255.255.250");
            }
            catch(UnknownHostException ignored)
            {
                Timber.e("No host to spam SSDP");
            }

            if(mcastaddr == null)
            {
                Timber.d("getByName(): returns address of loopback interface.");
                return;
            }

            // Send DISCOVER request
            byte[] request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ssdp:all\r\n\r\n".getBytes();
            // Searches for all service types and asks devices to answer within MX = 3 seconds; the
            // packet goes to SSDP port 1900.
            DatagramPacket sendPacket = new DatagramPacket(request, request.length, mcastaddr, 1900);

            try
            {
                // Any socket left from an earlier pass is closed first. The 20000 ms timeout makes
                // receive throw after that much silence, which ends the loop.
                closeSocket();
                clientSocket = new DatagramSocket();
                clientSocket.setReuseAddress(true);
                clientSocket.setSoTimeout(DISCOVERY_PROCESSING_TIMEOUT);
                clientSocket.send(sendPacket);
            }
            catch(Exception e)
            {
                Timber.e(e);
            }

            // Null only when the socket constructor threw; if only the send failed, the loop still
            // waits for replies.
            if(clientSocket == null)
            {
                Timber.d("Cannot create client socket.");
                return;
            }

            subscription.send(eventToSpam, Subscribe.Tags.Processed);

            // Receive data from device
            byte[] receiveBuffer = new byte[1024];

            while(mRunning)
            {
                // The 1024-byte buffer is reused, and each packet's offset and length bound what
                // the parsers read; a longer datagram is truncated to the buffer size.
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

                try
                {
                    clientSocket.receive(receivePacket);
                }
                catch(Exception e)
                {
                    // A timeout, a closed socket or any other receive error ends the pass and
                    // falls through to Finish.
                    closeSocket();
                    Timber.d(e.getMessage());
                    break;
                }

                InetAddress address = receivePacket.getAddress();
                if(address == null)
                {
                    Timber.d("receivePacket.getAddress() == null");
                    break;
                }

                if(parseStartLine(receivePacket).equals(HTTP_OK_RESPONSE))
                {
                    try
                    {
                        parseHeaderValues(receivePacket);
                    }
                    catch(Exception e)
                    {
                        // Closing the socket makes the next receive fail, which ends the loop.
                        closeSocket();
                        Timber.e(e);
                    }
                }
            }

            subscription.send(eventToSpam, Subscribe.Tags.Finish);
        }
    }
}
