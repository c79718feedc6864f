/*
 * Keeps a local list of a channel's enabled GPIO outputs in step with the server and sends
 * commands that switch one output high or low. open and the repeating poller both post to /gpio
 * with an UpdateChannelGpio handler that parses the reply into a new list. set_output_low and
 * set_output_high change the local entry at once and then send the command. lastUpdatingGpioState
 * is shared by all of these: local commands and parsed replies stamp it, and any /gpio read
 * prepared within 8000 ms of a stamp gets its ignore flag set. Setting a listener starts polling,
 * and setting null stops it.
 */
package dssl.client.video;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpioControl
{
	/**
	 * One output, filled from one JSON object: id from "guid", name from "name", high from whether
	 * "state" equals "high".
	 */
	public class Gpio
	{
		public String id;
		public String name;
		public String type;
		public boolean high;
	}

	private Server server;
	private ChannelId channel_id;
	private UpdateGpioConnectors update_gpio_handler = null;
	private GpioListener update_gpio_listener = null;
	/**
	 * Time in milliseconds of the last local command or parsed reply. 0 means neither has happened
	 * yet, and that turns off the ignore window in UpdateChannelGpio.prepare.
	 */
	private long lastUpdatingGpioState = 0;
	/**
	 * Replaced as a whole by each successful parse. Only set_output_state edits entries in place.
	 */
	public ArrayList<Gpio> gpio_connectors = new ArrayList<Gpio>();

	public interface GpioListener
	{
		void onUpdated();
	}

	public GpioControl(Server server, ChannelId channel_id)
	{
		this.server = server;
		this.channel_id = channel_id;
	}

	public void open(JsonResponseHandler handler)
	{
		Request request = Connection.makeJsonHttpsRequest(server);
		request.addHandler(new UpdateChannelGpio());
		request.addHandler(handler);
		request.post("/gpio", server.makeChannelRequestingParams(channel_id));
	}

	public void set_output_low(String gpio_id, JsonResponseHandler handler)
	{
		// The stamp comes before the local flip, so /gpio reads prepared in the next 8000 ms are
		// flagged ignore. The local flag changes before the server answers.
		lastUpdatingGpioState = System.currentTimeMillis();
		set_output_state(gpio_id, false);
		sendCommand("set_output_low", gpio_id, handler);
	}

	public void set_output_high(String gpio_id, JsonResponseHandler handler)
	{
		lastUpdatingGpioState = System.currentTimeMillis();
		set_output_state(gpio_id, true);
		sendCommand("set_output_high", gpio_id, handler);
	}

	private void set_output_state(String gpio_id, boolean high)
	{
		// Linear search by id. Only the first match changes, and an unknown id leaves the list as
		// it was.
		for (int i = 0; i != gpio_connectors.size(); ++i)
		{
			Gpio g = gpio_connectors.get(i);
			if (g != null && g.id.contentEquals(gpio_id))
			{
				g.high = high;
				break;
			}
		}
	}

	public void setGpioListener(GpioListener listener)
	{
		update_gpio_listener = listener;

		// A non-null listener always replaces the poller with a new one. null only cancels the
		// current poller.
		if (update_gpio_listener != null)
			startUpdateGpio();
		else
			stopUpdateGpio();
	}

	private void stopUpdateGpio()
	{
		if (update_gpio_handler != null)
		{
			update_gpio_handler.suspend();
			update_gpio_handler = null;
		}
	}

	private void startUpdateGpio()
	{
		// Cancelling first keeps at most one poller request alive for each GpioControl.
		stopUpdateGpio();

		update_gpio_handler = new UpdateGpioConnectors();
		update_gpio_handler.resume();
	}

	private void sendCommand(String command, String gpio_id, JsonResponseHandler handler)
	{
		Request request = Connection.makeJsonHttpsRequest(server);
		request.addHandler(handler);
		// The command and gpio fields come first, then the channel parameters, in one form-style
		// body.
		request.post("/gpio", "command=" + command + "&gpio=" + gpio_id + "&" + server.makeChannelRequestingParams(channel_id));
	}

	public boolean isEmpty()
	{
		return gpio_connectors.isEmpty();
	}

	/**
	 * Owns one repeating request. Each run first goes through UpdateChannelGpio to refresh the
	 * list, then through this handler's complete.
	 */
	private class UpdateGpioConnectors extends JsonResponseHandler
	{
		private Request request_task = null;
		private int update_gpio_timeout = 0;

		public UpdateGpioConnectors()
		{
			// The repeat delay is read from an integer resource, so MainActivity.context must be
			// set before this is built.
			update_gpio_timeout = MainActivity.context.getResources().getInteger(R.integer.update_gpio_timeout);
		}

		public void complete(Response response)
		{
			// The callback is posted through the response. It checks the listener when it runs, so
			// a listener cleared in the meantime is not called.
			response.post(new Runnable()
			{
				public void run()
				{
					if (update_gpio_listener != null)
						update_gpio_listener.onUpdated();
				}
			});
		}

		public void suspend()
		{
			if (request_task != null)
			{
				request_task.cancel();
				// Dropping the request means a later resume builds a new one instead of restarting
				// this one.
				request_task = null;
			}
		}

		public void resume()
		{
			if (request_task != null)
			{
				request_task.restart();
			}
			else
			{
				request_task = Connection.makeJsonHttpsRequest(server);
				request_task.addHandler(new UpdateChannelGpio());
				request_task.addHandler(this);
				request_task.repeatWithDelay(update_gpio_timeout);
				request_task.post("/gpio", server.makeChannelRequestingParams(channel_id));
			}
		}
	}

	private class UpdateChannelGpio extends JsonResponseHandler
	{
		public void prepare(Request request)
		{
			// Example: a command at t=10000 marks a request prepared at 15000 as ignore (5000 <
			// 8000), while one prepared at 18000 goes ahead.
			request.ignore = lastUpdatingGpioState > 0 && System.currentTimeMillis() - lastUpdatingGpioState < 8000;
		}

		public void process(Response response)
		{
			try
			{
				// The stamp is set before parsing, so a reply that fails to parse still opens a
				// new 8000 ms window.
				lastUpdatingGpioState = System.currentTimeMillis();

				ArrayList<Gpio> new_gpio_connectors = new ArrayList<Gpio>();
				JSONArray gpio_array = new JSONArray(response.received_string);
				for (int i = 0; i < gpio_array.length(); ++i)
				{
					JSONObject obj = gpio_array.getJSONObject(i);
					if (obj == null)
						continue;

					// Only entries whose class is exactly "GPIO Output" and whose enable is 1 are
					// kept.
					if (obj.optString("class").equals("GPIO Output") && obj.optInt("enable") == 1)
					{
						Gpio gpio_state = new Gpio();
						gpio_state.id = obj.optString("guid");
						gpio_state.name = obj.optString("name");
						// opt returns null when "state" is missing, which throws here. The catch
						// below then handles it and the old list stays.
						gpio_state.high = obj.opt("state").equals("high");
						new_gpio_connectors.add(gpio_state);
					}
				}

				// Assigned only after the whole array has parsed, so any exception leaves the
				// previous list in place.
				gpio_connectors = new_gpio_connectors;
			}
			catch (Exception e)
			{
				response.error_result = e;
			}
		}
	}
}
