/*
 * Decodes a hex-encoded timeline into a Records buffer on a background thread, one byte per two
 * hex characters, and reports progress to a listener on the main thread. extract hands over the
 * newest timeline, token, listener and records under processLock and wakes the thread. run takes
 * that pending timeline and clears it, fills the first half of the bytes, notifies, then fills the
 * second half and notifies again. A newer submission replaces one not yet taken, so only the
 * latest is decoded. cancel ends the loop by clearing the flag, waking any wait and interrupting
 * the thread.
 */
package dssl.client.archive;

import dssl.client.MainActivity;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Records;

public class ExtractArchiveRecords extends Thread {

  private final Object processLock = new Object();

  private String pendingTimeline = "";
  private String currentToken = "";

  private Records timelineRecords = null;
  private ArchiveListener.TimelineListener timelineRecordsListener = null;

  private boolean extracting = true;

  public ExtractArchiveRecords(String s) {
    super(s);
  }

  public void extract(String timelineHex, String token, ArchiveListener.TimelineListener listener, Records records) {
    synchronized (processLock) {
      // True when the token is null or differs from the current one; the previous listener then
      // gets its records once more before the new Records object replaces them, while a repeated
      // token keeps the old buffer.
      if (token != null && !currentToken.equals(token) || token == null) {
        notifyListener();
        timelineRecords = records;
      }
      pendingTimeline = timelineHex;
      currentToken = token == null ? "" : token;
      timelineRecordsListener = listener;
      processLock.notifyAll();
    }
  }

  public void cancel() {
    extracting = false;
    try {
      synchronized (processLock) {
        processLock.notifyAll();
      }
      interrupt();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void notifyListener() {
    final ArchiveListener.TimelineListener listener = timelineRecordsListener;
    final Records records = timelineRecords;
    if (listener != null && records != null) {
      MainActivity.runOnMainThread(() -> listener.onChangeRecords(records));
    }
  }

  private void notifyListenerAndWait() throws InterruptedException {
    notifyListener();
    synchronized (processLock) {
      processLock.wait(1000);
    }
  }

  @Override
  public void run() {
    while (extracting) {
      try {
        // Read under the lock together with its records, then cleared, so each submitted timeline
        // is processed at most once.
        String timeline;
        final Records records;
        synchronized (processLock) {
          timeline = pendingTimeline;
          records = timelineRecords;
          pendingTimeline = "";
          if (timeline.length() == 0) {
            processLock.wait(500);
            continue;
          }
        }
        // An empty token means no active request, so the taken timeline is dropped, the listener
        // refreshed and the thread pauses up to a second.
        if (!extracting || isInterrupted() || currentToken.length() == 0) {
          notifyListenerAndWait();
          continue;
        }
        notifyListener();
        // The timeline holds length/2 bytes and this pass fills indexes 0 to length/4 - 1, so the
        // listener sees a partial result in between. For "0A1F" it writes index 0 from "0A" (10),
        // and the next pass writes index 1 from "1F" (31).
        for (int i = 0; i < timeline.length() / 4; i++) {
          if (!extracting || isInterrupted()) {
            notifyListener();
            continue;
          }
          // Values 0x80 to 0xFF become negative through byteValue, e.g. "FF" gives -1.
          records.set(i, Integer.decode("0x" + timeline.charAt(i * 2) + timeline.charAt(i * 2 + 1)).byteValue());
        }

        notifyListener();

        for (int i = timeline.length() / 4; i < timeline.length() / 2; i++) {
          if (!extracting || isInterrupted()) {
            notifyListener();
            continue;
          }
          records.set(i, Integer.decode("0x" + timeline.charAt(i * 2) + timeline.charAt(i * 2 + 1)).byteValue());
        }
        notifyListenerAndWait();
      } catch (Exception ignored) {
      }
    }
  }
}
