/*
 * Sends zoom, focus, iris, turn and preset commands for one channel as posts to /ptz. Each command
 * goes through a named request queue, so the Connection can cancel pending commands of one kind
 * together. Every command method does nothing before open and after close. Zoom and turn keep a
 * handler for a pending stop: a new non-zero speed cancels that queue, and the handler clears its
 * own field once the stop completes or fails. clear cancels all five per-channel queues; stop and
 * close build on it.
 */
package dssl.client.video;

import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Server;

public class PtzControl
{
	private Server server;
	private ChannelId channel_id;
	/**
	 * Used only to cancel queued requests. New requests come from Connection.makeJsonHttpsRequest.
	 */
	private Connection connection;
	private JsonResponseHandler waiting_stop_zoom_request = null;
	private JsonResponseHandler waiting_stop_turn_request = null;
	private Request goto_request = null;
	/**
	 * Set by open as soon as the request is posted, without waiting for the reply.
	 */
	private boolean isOpen = false;

	public PtzControl(Connection connection, Server server, ChannelId channel_id)
	{
		this.connection = connection;
		this.server = server;
		this.channel_id = channel_id;
	}

	public void zoom(int speed)
	{
		if (!isOpen)
			return;

		// Example: zoom(0) then zoom(5). The stop handler is still set, so the queue "zoom_ptz_"
		// plus the channel is cancelled before the speed 5 command is queued.
		if (waiting_stop_zoom_request != null && speed != 0)
		{
			connection.cancelQueueRequests("zoom_ptz_" + channel_id.channel);
			waiting_stop_zoom_request = null;
		}

		// Only a zero speed gets a tracking handler. For non-zero speeds the field is null here,
		// so the command carries no extra handler.
		if (speed == 0)
		{
			waiting_stop_zoom_request = new JsonResponseHandler()
			{
				public void complete(Response response)
				{
					waiting_stop_zoom_request = null;
				}

				public void failed(Response response)
				{
					waiting_stop_zoom_request = null;
				}
			};
		}

		sendQueueCommand("zoom&speed=" + speed, "zoom_ptz_" + channel_id.channel, waiting_stop_zoom_request);
	}

	public void focus(int speed)
	{
		if (!isOpen)
			return;

		sendQueueCommand("focus&speed=" + speed, "focus_ptz_" + channel_id.channel, null);
	}

	public void iris( int speed )
	{
		if (!isOpen)
			return;

		sendQueueCommand("iris&speed=" + speed, "iris_ptz_" + channel_id.channel, null);
	}

	public void turn(int speed_x, int speed_y)
	{
		if (!isOpen)
			return;

		if (waiting_stop_turn_request != null && (speed_x != 0 || speed_y != 0))
		{
			connection.cancelQueueRequests("turn_ptz_" + channel_id.channel);
			waiting_stop_turn_request = null;
		}

		// A full stop queues two requests on the turn queue: a plain "stop", then a turn with zero
		// speeds that carries the tracking handler.
		if (speed_x == 0 && speed_y == 0)
		{
			waiting_stop_turn_request = new JsonResponseHandler()
			{
				public void complete(Response response)
				{
					waiting_stop_turn_request = null;
				}

				public void failed(Response response)
				{
					waiting_stop_turn_request = null;
				}
			};

			sendQueueCommand("stop", "turn_ptz_" + channel_id.channel, null);
		}

		sendQueueCommand("turn&speed_x=" + speed_x + "&speed_y=" + speed_y, "turn_ptz_" + channel_id.channel, waiting_stop_turn_request);
	}

	public void save_preset(int preset, JsonResponseHandler handler)
	{
		if (!isOpen)
			return;

		sendQueueCommand("preset_save&preset=" + preset, "preset_ptz_" + channel_id.channel, handler);
	}

	public void goto_preset(int preset, JsonResponseHandler handler)
	{
		if (!isOpen)
			return;

		// Saves and jumps share this queue, so a new jump cancels any pending preset request.
		connection.cancelQueueRequests("preset_ptz_" + channel_id.channel);

		// The preset request starts only after a 600 ms delay
		goto_request = Connection.makeJsonHttpsRequest(server);
		goto_request.setStartDelay(600);

		sendQueueCommand(goto_request, "preset_goto&preset=" + preset, "preset_ptz_" + channel_id.channel, handler);
	}

	public void open(JsonResponseHandler handler)
	{
		Request request = Connection.makeJsonHttpsRequest(server);
		request.addHandler(new PtzCommandHandler());
		request.addHandler(handler);
		request.post("/ptz", "command=open&" + server.makeChannelRequestingParams(channel_id));
		// Marked open at once, before any reply.
		isOpen = true;
	}

	public void clear()
	{
		connection.cancelQueueRequests("zoom_ptz_" + channel_id.channel);
		connection.cancelQueueRequests("focus_ptz_" + channel_id.channel);
		connection.cancelQueueRequests("iris_ptz_" + channel_id.channel);
		connection.cancelQueueRequests("turn_ptz_" + channel_id.channel);
		connection.cancelQueueRequests("preset_ptz_" + channel_id.channel);
		waiting_stop_zoom_request = null;
		waiting_stop_turn_request = null;
	}

	public void stop()
	{
		clear();
		// After clear, the stop goes on the separate "ptz_" queue, which clear does not cancel.
		if (isOpen)
		{
			sendQueueCommand("stop", "ptz_" + channel_id.channel, null);
		}
	}

	public void close()
	{
		stop();
		// isOpen is cleared only after stop, so the stop is still sent. The close command itself
		// is not gated by isOpen.
		isOpen = false;
		sendQueueCommand("close", "ptz_" + channel_id.channel, null);
	}

	private void sendQueueCommand(Request request, String command, String queue_name, JsonResponseHandler handler)
	{
		request.setQueueName(queue_name);
		// PtzCommandHandler is added before the caller's handler, which several callers pass as
		// null.
		request.addHandler(new PtzCommandHandler());
		request.addHandler(handler);
		request.post("/ptz", "command=" + command + "&" + server.makeChannelRequestingParams(channel_id));
	}

	private void sendQueueCommand(String command, String queue_name, JsonResponseHandler handler)
	{
		sendQueueCommand(Connection.makeJsonHttpsRequest(server), command, queue_name, handler);
	}

	private class PtzCommandHandler extends JsonResponseHandler
	{
		/**
		 * Empty failed override. A failed PTZ command triggers nothing here beyond the caller's
		 * own handler.
		 */
		public void failed(Response response) {}
	}
}
