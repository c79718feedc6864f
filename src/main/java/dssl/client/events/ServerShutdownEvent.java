package dssl.client.events;

/* Уведомление о выполнении SHUTDOWN команды с сервера */
public class ServerShutdownEvent {

    /**
     * Marker event with no payload for a completed shutdown command.
     */
    public ServerShutdownEvent() {
    }
}
