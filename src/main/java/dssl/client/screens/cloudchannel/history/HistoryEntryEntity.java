package dssl.client.screens.cloudchannel.history;

/**
 * One table row: the latest connection and SD card state known at a timestamp in milliseconds.
 */
public class HistoryEntryEntity {
    public long timestamp;
    /**
     * Zero means healthy; any other value is shown as a failure.
     */
    public int isRed;
    public String sdCardCondition;
    public String healthCondition;

    HistoryEntryEntity(long timestamp, int isRed, String sdCardCondition, String healthCondition) {
        this.timestamp          = timestamp;
        this.isRed              = isRed;
        this.sdCardCondition    = sdCardCondition;
        this.healthCondition    = healthCondition;
    }
}
