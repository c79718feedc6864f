/*
 * Records microphone audio on its own thread and streams it to a server as packets of an 8-byte
 * little-endian microsecond timestamp followed by 16-bit PCM, while reporting loudness and
 * incoming-audio volume to an Owner held by weak reference. The constructor starts the thread,
 * whose run posts an open request through the Handler and then blocks until renewServerResponse
 * supplies the sample rate and channel configuration, or failWithMessage aborts. Each loop pass
 * reads one buffer, computes loudness, updates the visualizer and sends the packet, through native
 * sendVoice for 8000 Hz mono or as a MSG_DATA message otherwise. Native error and timeout reports
 * feed counters that renew the subscription or end capture through failWithMessage, which tells
 * the owner and calls shutdown.
 */
package dssl.client.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Server;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

import timber.log.Timber;

public class AudioReceiver implements Runnable {

  /**
   * Callbacks the receiver makes into its owner; the owner also supplies the request string passed
   * to sendVoice.
   */
  public interface Owner {
    /**
     * Called when audio capture fails, with the error description.
     */
    void resetAudioCapture(String errorDescription);

    void setAudioCaptureLoudness(int level);

    void setAudioCaptureIncomingVolume(float gain);

    String getAudioCaptureSendRequest();
  }

  /**
   * Starting value of both retry counters: strayPacketsProtection renews the subscription every
   * third unanswered packet, and noConnectionProtection ends capture on the fourth consecutive
   * timeout.
   */
  private static final int PACKETS_PROTECTION_MAX = 3;
  /**
   * Bytes per protected packet: run divides the record buffer length by this and rounds up to get
   * initialNoisePacketsProtection.
   */
  private static final int INITIAL_NOISE_SAMPLES_PROTECTION = 24000;
  private static final int NUMBER_OF_LOUDNESS_LEVELS = 12;
  private final Object beginRecordingLock = new Object();
  /**
   * Weak so this receiver does not keep its owner alive; run leaves its loop once the owner has
   * been collected.
   */
  private WeakReference<Owner> mOwner;
  // Message types sent to the Handler
  public static final int MSG_DATA = 1;
  public static final int MSG_CLOSEVOICECOMM = 2;
  public static final int MSG_OPENVOICECOMM = 4;
  /**
   * Public and replaceable, so each use copies it into a local before the null check.
   */
  public Handler handler = null;
  // Audio-record parameters
  public static final int PREFERRED_RECORDER_SAMPLERATE = 8000;
  public static final int PREFERRED_RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
  public static final int PREFERRED_RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
  /**
   * Zero until the first renewServerResponse; mChannelConfig == 0 is the test for whether a format
   * has been taken yet.
   */
  private int mSampleRateInHz;
  private int mChannelConfig;
  private int mAudioFormat;
  // end of Audio-record parameters
  private boolean isShuttingDown;
  /**
   * Set by finish and failWithMessage; it ends the wait in run and the capture loop, and isActive
   * reports false while it is set.
   */
  private boolean isStoppingNow;
  private Thread recordingThread;
  private boolean gotServerResponse;
  private int strayPacketsProtection;
  private int noConnectionProtection;
  /**
   * Packets still to drop or scale down at the start of capture; set only when no wired headset is
   * on, otherwise it stays zero.
   */
  private int initialNoisePacketsProtection;

  private final Object headsetReceiverLock = new Object();
  private BroadcastReceiver headsetReceiver;

  private ByteBuffer timestampBuffer;
  private final Object timestampBufferLock = new Object();

  /**
   * Rises at once with loudness and decays slowly; stays at least 1.
   */
  private float suppressionFactor;

  private double[] frequencyPowers;
  /**
   * Queue of past frequency-power snapshots, possibly null entries, used to hand the suppressor
   * values a few packets old.
   */
  private LinkedList<double[]> frequencyPowersHistory;

  public AudioReceiver(Owner owner, Handler handler) {
    this.commonInitialization(owner, handler);
    recordingThread = new Thread(this, "AudioRecorder Thread");
    recordingThread.start();
  }

  /**
   * @return if connecting or now talking
   * nothing or stopped is when returns false
   */
  public boolean isActive() {
    return !isShuttingDown && !isStoppingNow;
  }

  /**
   * May run on different threads, so the shared buffer is filled, copied and cleared under its
   * lock; the clone keeps the returned bytes from changing when the buffer is reused.
   */
  private byte[] generateTimeStamp() { // 8 bytes, microseconds
    long utcTime = System.currentTimeMillis() * 1000;
    synchronized (timestampBufferLock) {
      timestampBuffer.putLong(utcTime);
      byte[] result = timestampBuffer.array().clone();
      timestampBuffer.clear();
      return result;
    }
  }

  private AudioRecord mRecord;
  private ByteBuffer sendingBuffer;
  private byte[] audioBuffer = null;
  private short[] samples = null;

  private void commonInitialization(Owner owner, Handler h) {
    mOwner = new WeakReference<>(owner);
    handler = h;
    mSampleRateInHz = 0;
    mChannelConfig = 0;
    mAudioFormat = PREFERRED_RECORDER_AUDIO_ENCODING;
    isShuttingDown = false;
    isStoppingNow = false;
    gotServerResponse = false;
    strayPacketsProtection = PACKETS_PROTECTION_MAX;
    noConnectionProtection = PACKETS_PROTECTION_MAX;
    timestampBuffer = ByteBuffer.allocate(8);
    timestampBuffer.order(ByteOrder.LITTLE_ENDIAN);
    suppressionFactor = 1.0f;
    headsetReceiver = null;
    frequencyPowers = null;
    frequencyPowersHistory = new LinkedList<>();
  }

  public void failWithMessage(String errorDescription) {
    // Setting isStoppingNow under the lock and waking run means a failure before the server
    // answers ends the wait without starting capture.
    synchronized (beginRecordingLock) { // don't wait for anything
      isStoppingNow = true;
      beginRecordingLock.notifyAll();
    }
    writeMessageToLog(errorDescription);
    Owner owner = mOwner.get();
    if (null != owner) {
      owner.resetAudioCapture(errorDescription);
    }
    shutdown();
  }

  public void run() {
    // Clears gotServerResponse before posting the open request, so the wait below needs a later
    // renewServerResponse call.
    renewMicrophoneSubscription();
    synchronized (beginRecordingLock) {
      // Recording does not start until renewServerResponse sets gotServerResponse; failWithMessage
      // also ends this wait, after which recording is not started.
      while (!gotServerResponse && !isStoppingNow) {
        try {
          beginRecordingLock.wait();
        } catch (InterruptedException e) {
          break;
        }
      }
    }
    // startRecording reports its own failures through failWithMessage, so a false result only
    // needs the return.
    if (isStoppingNow || !startRecording()) {
      return;
    }
    synchronized (headsetReceiverLock) {
      // Tracks headset state itself so repeated broadcasts with the same state change nothing;
      // state 1 enables incoming audio and 0 mutes it.
      headsetReceiver = new BroadcastReceiver() {
        private boolean headsetConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent.hasExtra("state")) {
            if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
              Timber.d("Headset disconnected - muting incoming audio");
              headsetConnected = false;
              disableIncomingAudio();

            } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
              Timber.d("Headset connected - enabling incoming audio");
              headsetConnected = true;
              enableIncomingAudio();
            }
          }
        }
      };
      MainActivity.context.registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
    }

    AudioManager audioManager = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);
    // Without a wired headset incoming audio starts muted and the initial packets are protected;
    // the receiver above re-enables audio when a headset is plugged in.
    if (!audioManager.isWiredHeadsetOn()) {
      Timber.d("Headset is NOT on - muting incoming audio");
      // Floating-point division before ceil, so any non-empty buffer protects at least one
      // initial packet.
      initialNoisePacketsProtection = (int) Math.ceil(audioBuffer.length / (double) INITIAL_NOISE_SAMPLES_PROTECTION);
      disableIncomingAudio();
    }
    // finish and failWithMessage end the loop through isStoppingNow, and a collected owner ends it
    // as well.
    while (!isShuttingDown && recordToBuffer()) {
      int loudness = computeLoudness();
      updateVisualizer(loudness);
      sendRecordToServer(loudness);
      if (isStoppingNow || mOwner.get() == null) {
        break;
      }
    }
    // -1 passes unchanged through the cap in updateVisualizer and marks the end of capture to the
    // owner.
    updateVisualizer(-1);
    shutdown();
  }

  /**
   * Session-related replies trigger a throttled renew rather than failure; any other non-empty
   * reply is converted to a readable message and ends capture, and an empty one ends it with an
   * empty message.
   */
  public void parseErrorAndReact(String reply) {
    if (reply.equals("no_microphone") || reply.equals("no session") || reply.equals("sid is empty")) {
      requestRenewMicrophoneSubscription();
    } else if (reply.equals("communication error")) {
      Timber.d("Voice communication error from server to camera");
    } else if (!reply.isEmpty()) {
      failWithMessage(Server.convertErrorToHumanReadable(null, reply, reply));
    } else {
      failWithMessage("");
    }
  }

  private void requestRenewMicrophoneSubscription() {
    strayPacketsProtection--;
    // Java's % keeps the sign, so from 3 the counter renews at 0, -3, -6 and so on, once every
    // third call.
    if (strayPacketsProtection % PACKETS_PROTECTION_MAX == 0) {
      renewMicrophoneSubscription();
    }
  }

  private void renewMicrophoneSubscription() {
    gotServerResponse = false;
    //send to Server audio open request
    Handler handler = this.handler;
    if (handler != null) {
      handler.sendMessage(handler.obtainMessage(MSG_OPENVOICECOMM, generateTimeStamp()));
    }
  }

  public void renewServerResponse(int sampleRate, int channelConfig) {
    // check and keep good sampling rate
    if (mChannelConfig == 0) {
      mSampleRateInHz = sampleRate;
      mChannelConfig = channelConfig;
    }
    synchronized (beginRecordingLock) {
      noConnectionProtection = PACKETS_PROTECTION_MAX;
      strayPacketsProtection = PACKETS_PROTECTION_MAX;
      gotServerResponse = true;
      beginRecordingLock.notifyAll();
    }
  }

  public void gotServerResponseTimeout() {
    // From 3, the fourth consecutive timeout drops the counter to -1 and ends capture; a packet
    // without a timeout streak resets it in sendRecordToServer.
    noConnectionProtection--;
    if (noConnectionProtection < 0) {
      failWithMessage(MainActivity.context.getResources().getString(R.string.voice_bad_connection));
    }
  }

  /**
   * Stops the recorder and sets isStoppingNow; run then leaves its loop and calls shutdown.
   */
  public void finish() {
    try {
      if (mRecord != null) {
        mRecord.stop();
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    isStoppingNow = true;
  }

  public void shutdown() {
    // Returns while no recorder exists, so a failure before startRecording creates one sends no
    // close request, and the null set at the end makes repeat calls return here.
    if (mRecord == null) {
      return;
    }
    isShuttingDown = true;
    try {
      AudioManager audioManager = (AudioManager) (MainActivity.context.getSystemService(Context.AUDIO_SERVICE));
      audioManager.setMode(AudioManager.MODE_NORMAL);
      try {
        if (mRecord != null) {
          mRecord.stop();
        }
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    } finally {
      // In finally so the native sender is stopped, the close request sent, the headset receiver
      // removed and incoming volume restored even if stopping throws.
      setFrequencySuppressorPower(null);
      stopSendingVoice();
      // send to Server disconnect request
      Handler handler = this.handler;
      if (handler != null) {
        handler.sendMessage(handler.obtainMessage(AudioReceiver.MSG_CLOSEVOICECOMM, generateTimeStamp()));
      }
      synchronized (headsetReceiverLock) {
        try {
          if (headsetReceiver != null) {
            MainActivity.context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
          }
        } catch (IllegalStateException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
      enableIncomingAudio();
      AudioRecord record = mRecord;
      if (record != null) {
        record.release();
        mRecord = null;
      }
    }
  }

  private boolean startRecording() {
    isStoppingNow = false;
    // Raises the priority of the calling thread, which is the recording thread when called from
    // run.
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

    int recordingBufferByteSize = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
    if (recordingBufferByteSize == AudioRecord.ERROR) {
      failWithMessage(MainActivity.context.getResources().getString(R.string.voice_internal_error_buffer));
      return false;
    }
    if (recordingBufferByteSize == AudioRecord.ERROR_BAD_VALUE) {
      failWithMessage(MainActivity.context.getResources().getString(R.string.voice_internal_error_buffer));
      return false;
    }
    // Worked: a minimum of 640 bytes becomes 4000, holding 2000 16-bit mono samples; sizes of 8000
    // or more are kept as returned.
    if (recordingBufferByteSize < 1000) {
      recordingBufferByteSize = 4000; // 0.25 sec @ 8000sps*2bytesPerSample
    } else if (recordingBufferByteSize < 2000) {
      recordingBufferByteSize = 6000; // 0.375 sec @ 8000sps*2bytesPerSample
    } else if (recordingBufferByteSize < 8000) {
      recordingBufferByteSize = 8000; // half-sec @ 8000sps*2bytesPerSample
    }
    // The 8 extra bytes hold the timestamp written before the audio in each packet.
    sendingBuffer = ByteBuffer.allocate(recordingBufferByteSize + 8);
    sendingBuffer.order(ByteOrder.LITTLE_ENDIAN);
    audioBuffer = new byte[recordingBufferByteSize];
    samples = new short[recordingBufferByteSize / 2];

    if (mRecord != null) {
      mRecord.release();
    }
    // The recorder's internal buffer is four reads long.
    mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSampleRateInHz, mChannelConfig,
        mAudioFormat, recordingBufferByteSize * 4);

    if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      failWithMessage(MainActivity.context.getResources().getString(R.string.voice_internal_error_cannot_start_record));
      return false;
    }
    try {
      mRecord.startRecording();
    } catch (IllegalStateException e) {
      e.printStackTrace();
      failWithMessage(MainActivity.context.getResources().getString(R.string.voice_internal_error_cannot_start_record));
      return false;
    }

    AudioManager audioManager = (AudioManager) (MainActivity.context.getSystemService(Context.AUDIO_SERVICE));
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

    return true;
  }

  private void writeMessageToLog(String message) {
    Timber.d(message);
  }

  private boolean recordToBuffer() {
    // Blocking read of one full buffer; the stop flags are checked after it because finish or
    // shutdown may run while it waits.
    int bufferReadResult = mRecord.read(audioBuffer, 0, audioBuffer.length);
    if (isShuttingDown || isStoppingNow) {
      return false;
    }

    if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
      failWithMessage(MainActivity.context.getResources().getString(R.string.voice_internal_error_record));
      return false;
    }
    if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
      failWithMessage(MainActivity.context.getResources().getString(R.string.voice_internal_error_record));
      return false;
    }
    // A short read is only logged; the whole buffer is still processed, including bytes left from
    // the previous read.
    if (bufferReadResult != audioBuffer.length) {
      Timber.d("Illegal number of read samples");

    }
    return true;
  }

  private int computeLoudness() {
    ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    // Sum of squared samples normalised to full scale. Worked: 2000 samples of a full-scale sine
    // average 0.5 each, giving 1000, and 1000 * 12 / 150 = 80, which updateVisualizer caps to 11;
    // silence gives 0.
    double normalizedLoudness = 0;
    for (short sample : samples) {
      normalizedLoudness += ((double) sample) * sample / Short.MAX_VALUE / Short.MAX_VALUE;
    }
    // compute: 0 = no sound (no loudness bar shown), capped by the visualizer at the maximum level
    return (int) (normalizedLoudness * NUMBER_OF_LOUDNESS_LEVELS / 150);
  }

  /**
   * Multiplies every sample by the factor and clamps to the 16-bit range, e.g. 20000 * 2 becomes
   * 32767, then writes the samples back into audioBuffer in place.
   */
  private void adjustLoudnessInBuffer(double multiplyingFactor) {

    ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

    for (int i = 0; i < samples.length; i++) {
      double nextValue = samples[i] * multiplyingFactor;
      if (nextValue > Short.MAX_VALUE) {
        samples[i] = Short.MAX_VALUE;
      } else if (nextValue < Short.MIN_VALUE) {
        samples[i] = Short.MIN_VALUE;
      } else {
        samples[i] = (short) nextValue;
      }
    }
    ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);

  }

  private void supressIncomingAudioVolume(int loudness) {
    // Worked: loudness 11 gives a factor of 2.0 and volume 1 / (2 * 4 - 1), about 0.14; loudness
    // 16 gives 3.0 and 1 / 17, about 0.059; a factor of 1 gives full volume.
    float newSuppressionFactor = Math.max(loudness / 5.0f - 0.2f, 1.0f);
    if (newSuppressionFactor > suppressionFactor) {
      suppressionFactor = newSuppressionFactor;
    } else {
      // When loudness falls, the factor moves a tenth of the way toward the new value per call and
      // snaps to 1 below 1.01.
      suppressionFactor = (float) (0.9 * suppressionFactor + 0.1 * newSuppressionFactor);
      if (suppressionFactor < 1.01) {
        suppressionFactor = 1.0f;
      }
    }
    float audioVolume = 1.0f / (2.0f * suppressionFactor * suppressionFactor - 1.0f);
    if (audioVolume < 0.05) {
      audioVolume = 0.0f;
    }
    setIncomingAudioVolume(audioVolume);
  }

  private void disableIncomingAudio() {
    setIncomingAudioVolume(0.0f);
  }

  private void enableIncomingAudio() {
    setIncomingAudioVolume(1.0f);
  }

  private void setIncomingAudioVolume(float value) {
    Owner owner = mOwner.get();
    if (null != owner) {
      owner.setAudioCaptureIncomingVolume(value);
    }
  }

  private void updateVisualizer(int loudness) {
    // Negative levels pass through unchanged; only the upper end is capped.
    int adjustedLoudness = Math.min(loudness, NUMBER_OF_LOUDNESS_LEVELS - 1);
    Owner owner = mOwner.get();
    if (null != owner) {
      owner.setAudioCaptureLoudness(adjustedLoudness);
    }
  }

  private void recomputeFreqExplicit(short[] samples) {
    // check the sampling rate and disable filters except 8000sps configuration
    final int samplingRate = 8000;
    // Only 8000 Hz mono is analysed; otherwise frequencyPowers stays null.
    if (samplingRate != mSampleRateInHz || PREFERRED_RECORDER_CHANNELS != mChannelConfig) {
      return; // don't compute or distort recorded sound.

    }
    final double weight = 0.1;
    final double normalizationPower = samples.length;

    final double[] powers = computeFrequencyPowers(samples);

    if (frequencyPowers == null) {
      frequencyPowers = new double[powers.length];
    }

    for (int i = 0; i < powers.length; i++) {
      double normalizedPower = powers[i] / normalizationPower;
      // Exponential average with weight 0.1 of power per sample: from 0, a normalised power of 50
      // gives 5, then 9.5 if it repeats; NaN and values above 100000 are held at 100000.
      frequencyPowers[i] = frequencyPowers[i] * (1 - weight) + normalizedPower * weight;
      if (Double.isNaN(frequencyPowers[i])) {
        Timber.d("Warning: NaN in freq power");
        frequencyPowers[i] = 100000;
      }
      if (frequencyPowers[i] > 100000) {
        frequencyPowers[i] = 100000;
      }
    }
  }

  private void updateReactiveFrequencySuppressor() {
    // keeps a short history of frequency powers and passes the oldest one to the suppressor
    ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    recomputeFreqExplicit(samples);
    if (frequencyPowers != null) {
      frequencyPowersHistory.add(frequencyPowers.clone());
    } else {
      frequencyPowersHistory.add(null); // to fill with dummies until it can really use it
    }
    // Pops once the queue reaches five entries, leaving four, so the suppressor receives the
    // snapshot from four packets earlier, or null until real snapshots reach the front.
    if (frequencyPowersHistory.size() >= 5) {
      double[] dataFreqPowers = frequencyPowersHistory.pop();
      setFrequencySuppressorPower(dataFreqPowers);
    }
  }

  private void sendRecordToServer(int loudness) {
    if (isShuttingDown) {
      return;
    }

    // Each protected packet decrements the counter; while the decremented value is 4 or more the
    // packet is dropped, below 4 it is scaled and sent.
    if (initialNoisePacketsProtection > 0) {
      initialNoisePacketsProtection--;
      // do not send the top noise in the beginning of call
      if (initialNoisePacketsProtection < 4) {
        // scale down the last protected packets
        adjustLoudnessInBuffer((1 - initialNoisePacketsProtection / 4) / (1 + loudness / 3));
      } else {
        // not sending these packets at all
        return;
      }
    }

    long utcTime = System.currentTimeMillis() * 1000;
    // Packet layout: 8-byte little-endian microsecond timestamp, then the whole audio buffer; the
    // clear below rewinds it for the next packet.
    sendingBuffer.putLong(utcTime);

    sendingBuffer.put(audioBuffer);
    // Before the server has answered, audio is not sent and each packet counts toward a renewal
    // instead.
    if (gotServerResponse) {
      if (mSampleRateInHz == PREFERRED_RECORDER_SAMPLERATE && mChannelConfig == PREFERRED_RECORDER_CHANNELS) {
        // send to server C native code
        retrieveUrlAndSendVoice(sendingBuffer.array());
      } else {
        Handler handler = this.handler;
        if (handler != null) {
          // Cloned because sendingBuffer is cleared and refilled by the next packet while the
          // message waits in the queue.
          handler.sendMessage(handler.obtainMessage(AudioReceiver.MSG_DATA, sendingBuffer.array().clone()));
        }
      }
    } else {
      requestRenewMicrophoneSubscription();
    }
    sendingBuffer.clear();
    // A positive native timeout streak counts down noConnectionProtection; a packet without one
    // restores it.
    if (getTimeoutResponsesStreak() > 0) {
      gotServerResponseTimeout();
    } else {
      noConnectionProtection = PACKETS_PROTECTION_MAX;
    }
    // Any error the native sender reports is collected once per packet and handled here.
    String reply = reownErrorString();
    if (!reply.isEmpty()) {
      parseErrorAndReact(reply);
    }
  }

  private void retrieveUrlAndSendVoice(byte[] byteData) {
    // Nothing is sent once the owner is gone, since the request string comes from it.
    Owner owner = mOwner.get();
    if (null != owner) {
      sendVoice(owner.getAudioCaptureSendRequest(), byteData);
    }
  }

  public static native double[] computeFrequencyPowers(short[] samples);

  private void setFrequencySuppressorPower(double[] freqPower) {
    // TODO pass frequency data to freq filter (or do it here)
  }

  public static native void discardFrequencyComputingState();

  public native void sendVoice(String serverURL, byte[] data);

  public native String reownErrorString();

  public native int getTimeoutResponsesStreak();

  public native void stopSendingVoice();
}
