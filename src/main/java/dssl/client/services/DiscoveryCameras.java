/*
 * Turns SSDP replies into camera description fetches. A reply with an XML location and a USN uuid
 * not yet seen queues an XmlRequest on the shared Volley queue, and each parsed Camera is
 * published with the Create tag. processedCameras holds one entry per uuid, so later passes do not
 * fetch the same device again; shutdown clears it and cancels every queued request.
 */
package dssl.client.services;

import com.android.volley.Request;

import dssl.client.eventbus.Subscribe;
import dssl.client.events.DiscoveryCamerasEvent;
import dssl.client.network.SimpleHttpNetworking;
import dssl.client.network.request.XmlRequest;
import dssl.client.restful.Camera;

import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Scanner;

import timber.log.Timber;

/**
 * Class for discovering cameras by ssdp broadcast, then send Volley requests for description xml on response
 */
public class DiscoveryCameras extends DiscoveryBase<Camera, DiscoveryCamerasEvent>
{
	private static final String UUID_IDENTIFIER = "uuid:";

	private HashMap<String, String> processedCameras = new HashMap<>();

	public DiscoveryCameras()
	{
		super(DiscoveryCamerasEvent::new);
	}

	@Override
	public synchronized void shutdown()
	{
		processedCameras.clear();
		SimpleHttpNetworking.getInstance().cancelDefaultRequestQueue(r -> true);

		super.shutdown();
	}

	@Override
	protected void parseHeaderValues(DatagramPacket receivePacket)
	{
		Scanner headerScanner = new Scanner(new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength()));
		headerScanner.nextLine(); // start line
		boolean valueFound = false;
		boolean usnFound = false;
		String uuid = "";
		String location = "";

		while(headerScanner.hasNextLine())
		{
			// The check sits at the top of the loop, so it fires only if another line remains
			// after both headers were read.
			if(valueFound && usnFound)
			{
				// send web requests for camera info
				processedCameras.put(uuid, location);
				SimpleHttpNetworking.getInstance().addToDefaultRequestQueue(buildRequest(location));
				return;
			}

			String nextString = headerScanner.nextLine();

			// broadcast is sent by trassir server, not a camera
			if(nextString.toUpperCase().contains("ST:DSSL:TRASSIR"))
			{
				// A reply carrying the server search target is ignored here.
				return;
			}
			else if(nextString.toUpperCase().contains(LOCATION))
			{
				// parse location of description xml
				location = getLocation(nextString);
				if(location == null)
					return;

				valueFound = true;
			}
			else if(nextString.toUpperCase().contains(USN))
			{
				// get uuid
				uuid = getUuid(nextString);
				if(uuid == null)
					return;
				// A uuid already recorded ends parsing of this reply, so no second request is
				// queued.
				if(!processedCameras.containsKey(uuid))
					usnFound = true;
				else return;
			}
		}
	}

	private String getUuid(String usn)
	{
		// Takes text after the uuid identifier up to "::" or the end of the line; the start index
		// lands one character past the end of "uuid:".
		int endIndex = usn.indexOf("::");
		if(endIndex < 0)
			endIndex = usn.length();
		int startIndex = usn.indexOf(UUID_IDENTIFIER);
		if(startIndex < endIndex)
		{
			return usn.substring(startIndex + UUID_IDENTIFIER.length() + 1, endIndex);
		}

		return null;
	}

	private String getLocation(String location)
	{
		if(!location.contains("sxml") && location.contains("xml"))
		{
			Timber.d(location);

			return location.substring(location.toLowerCase().indexOf(LOCATION.toLowerCase()) + LOCATION.length() + 1).trim();
		}
		else
		{
			return null;
		}
	}

	private Request<Camera> buildRequest(final String url)
	{
		return new XmlRequest<>(Request.Method.GET, url, Camera.class,
				r -> subscription.send(r, Subscribe.Tags.Create),
				e -> Timber.e("Error while fetching ssdp response"));
	}

}
