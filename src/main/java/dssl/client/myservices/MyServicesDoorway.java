/*
 * Gives the presenter a BasicDoorway subtype that adds nothing.
 */
package dssl.client.myservices;

import dssl.client.util.BasicDoorway;

public class MyServicesDoorway extends BasicDoorway {

}
