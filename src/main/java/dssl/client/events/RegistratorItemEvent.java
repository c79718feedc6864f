/*
 * Carries a registrator's title and its Health as public fields.
 */
package dssl.client.events;

import dssl.client.restful.Health;

public class RegistratorItemEvent {
    public String title;
    public Health health;
}
