/*
 * Reads SSDP replies whose first header carries the ST marker and records each server in
 * discoveredItems under the guid taken from its USN line. A later LOCATION line fills in the
 * address, plus the SDK and video ports for web servers. The entry is then published through the
 * discovery subscription, tagged Create if this reply added it and Update otherwise.
 */
package dssl.client.services;

import dssl.client.eventbus.Subscribe;
import dssl.client.events.DiscoveryLocalTrassirModels;
import dssl.client.restful.LocalTrassirModel;

import java.net.DatagramPacket;
import java.util.Scanner;

/**
 * Class for discovering Trassir servers on the same LAN
 */
public class DiscoveryServers extends DiscoveryBase<LocalTrassirModel, DiscoveryLocalTrassirModels>
{
	private static final String SERV = "SERV";
	private static final String WEB = "WEB";
	private static final String DSSL_IDENTIFIER = "dssl:";

	private static final String SDK_PORT_PARAMETER = "port_webserver=";
	private static final String VIDEO_PORT_PARAMETER = "port_video=";
	private static final String HTTPS_SCHEME = "https://";

	public static final String ST = "ST:DSSL:TRASSIR";

	public DiscoveryServers()
	{
		super(DiscoveryLocalTrassirModels::new);
	}

	@Override
	protected void parseHeaderValues(DatagramPacket receivePacket)
	{
		Scanner headerScanner = new Scanner(new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength()));
		headerScanner.nextLine(); // Start line

		LocalTrassirModel localServer = null;

		boolean serverHit = false;
		boolean webServer = false;
		boolean created = false;

		while(headerScanner.hasNextLine())
		{
			String nextString = headerScanner.nextLine();
			if(!serverHit)
			{
				// The marker must be on the first header line; any other first header ends parsing
				// of the reply.
				serverHit = nextString.toUpperCase().contains(ST);
				if(serverHit)
				{
					// A marker followed by ":WEB" switches both the guid lookup and the location
					// parsing to the web form.
					webServer = nextString.toUpperCase().contains(ST + ":" + WEB);
				}
				else
				{
					// trassir not found in headers
					return;
				}
			}
			else
			{
				int separatorIndex = nextString.indexOf(':');
				if(separatorIndex < 0)
					continue;

				String key = nextString.substring(0, separatorIndex).trim();
				if(key.toUpperCase().contains(USN))
				{
					String hostname = parseHeaderValue(nextString, USN);
					// The hostname is the value right after USN, and the guid is the value after
					// the WEB or SERV name on the same line; if either is missing the line is
					// skipped.
					String guid = parseHeaderValue(nextString, webServer ? WEB : SERV);

					if(hostname == null || guid == null)
						continue;

					localServer = discoveredItems.get(guid);
					if(localServer == null)
					{
						localServer = new LocalTrassirModel();
						localServer.setGuid(guid);
						localServer.setName(hostname);
						discoveredItems.put(guid, localServer);
						created = true;
					}
				}

				// LOCATION lines that come before any USN line are ignored, since localServer is
				// still null.
				if(key.toUpperCase().contains(LOCATION) && localServer != null)
				{
					String location = nextString.substring(separatorIndex + 1);

					if(webServer)
					{
						int addressStartIndex = location.indexOf(HTTPS_SCHEME);
						if(addressStartIndex < 0)
							continue;
						addressStartIndex += HTTPS_SCHEME.length();
						int addressEndIndex = location.indexOf(":", addressStartIndex);
						if(addressEndIndex < 0)
							continue;
						localServer.setAddress(location.substring(addressStartIndex, addressEndIndex));

						int portBeginIndex = location.indexOf(SDK_PORT_PARAMETER);
						if(portBeginIndex >= 0)
						{
							portBeginIndex += SDK_PORT_PARAMETER.length();
							int endIndex = location.indexOf("&", portBeginIndex);

							if(endIndex > 0)
								localServer.setSdkPort(Integer.parseInt(location.substring(portBeginIndex, endIndex)));
						}

						portBeginIndex = location.indexOf(VIDEO_PORT_PARAMETER);
						if(portBeginIndex >= 0)
						{
							portBeginIndex += VIDEO_PORT_PARAMETER.length();
							localServer.setVideoPort(Integer.parseInt(location.substring(portBeginIndex)));
						}
					}
					else
					{
						// The non-web address is the text between DSSL_IDENTIFIER and the next
						// comma.
						int start = location.indexOf(DSSL_IDENTIFIER);
						if(start < 0)
							continue;
						start += DSSL_IDENTIFIER.length();
						int end = location.indexOf(",", start);
						if(end < 0)
							continue;
						localServer.setAddress(location.substring(start, end));
					}

					subscription.send(localServer, created ? Subscribe.Tags.Create : Subscribe.Tags.Update);
				}
			}
		}
	}

}
