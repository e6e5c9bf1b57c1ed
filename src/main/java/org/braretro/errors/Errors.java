/*
 * Catalogues every failure the driver reports as a constant whose code's hundreds digit gives the
 * stage: 1xx input checks, 2xx connections and channels, 3xx exchanges, queues and bindings, 4xx
 * publishing, 5xx consuming. The three values are fixed when each constant is built and are only
 * read through the getters afterwards.
 */
package org.braretro.errors;

/**
 * The errors the driver reports to the user app. Each one gives the CODE, SHORT_DESCRIPTION and
 * LONG_DESCRIPTION that are copied into a MessageBusDriverException. Every code is distinct.
 */
public enum Errors {

	//Input checks
	ILLEGAL_DESTINATION(100, "Illegal destination",
			"The exchange name or consumer tag given is null, empty or blank."),
	/**
	 * Only a null reference is refused here; a zero-length byte array counts as a valid message.
	 */
	NULL_MESSAGE(101, "Null message",
			"The message to send is null. An empty array is sent, null is not."),
	NULL_QUEUE(102, "Null queue",
			"The queue given to receive the messages of a subscription is null."),

	//Connections and channels
	PUBLISH_CONNECTIONS_EXHAUSTED(200, "No publish connection",
			"There is no available publish connection to any box. The driver keeps trying to reopen them."),
	/**
	 * The consume counterpart of code 200; publish and consume connections are reported apart.
	 */
	CONSUME_CONNECTIONS_EXHAUSTED(201, "No consume connection",
			"There is no available consume connection to any box. The driver keeps trying to reopen them."),
	/**
	 * Each CULPRIT_CHANNEL or CULPRIT_CONN constant is paired with a CULPRIT_SERVER_OR_NET one,
	 * which separates a local shut-down from a failure on the broker or network side.
	 */
	CREATING_CHANNEL_CULPRIT_CONN(202, "Channel not created: connection",
			"A channel could not be created because its connection has been shut down."),
	CREATING_CHANNEL_CULPRIT_SERVER_OR_NET(203, "Channel not created: server or network",
			"A channel could not be created because of the server or the network."),

	//Exchanges, queues and bindings
	DECLARING_EXCHANGE_CULPRIT_CHANNEL(300, "Exchange not declared: channel",
			"The exchange could not be declared because the channel has been shut down."),
	/**
	 * Besides server or network trouble, this also covers an exchange that already exists under a
	 * different type.
	 */
	DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET(301, "Exchange not declared: server or network",
			"The exchange could not be declared because of the server or the network, or it exists with another type."),
	DECLARING_QUEUE_CULPRIT_CHANNEL(302, "Queue not declared: channel",
			"The server-named queue could not be declared because the channel has been shut down."),
	DECLARING_QUEUE_CULPRIT_SERVER_OR_NET(303, "Queue not declared: server or network",
			"The server-named queue could not be declared because of the server or the network."),
	BINDING_QUEUE_CULPRIT_CHANNEL(304, "Queue not bound: channel",
			"The queue could not be bound to the exchange because the channel has been shut down."),
	BINDING_QUEUE_CULPRIT_SERVER_OR_NET(305, "Queue not bound: server or network",
			"The queue could not be bound to the exchange because of the server or the network."),

	//Publishing
	PUBLISHING_CULPRIT_CHANNEL(400, "Not published: channel",
			"The message could not be published because the channel has been shut down."),
	PUBLISHING_CULPRIT_SERVER_OR_NET(401, "Not published: server or network",
			"The message could not be published because of the server or the network."),

	//Consuming
	BASICCONSUME_CULPRIT_CHANNEL(500, "Consumer not started: channel",
			"The consumer could not be started because the channel has been shut down."),
	BASICCONSUME_CULPRIT_SERVER_OR_NET(501, "Consumer not started: server or network",
			"The consumer could not be started because of the server or the network."),
	/**
	 * Unlike the other consuming errors, this one reports a timeout while waiting for the server's
	 * tag rather than a thrown failure.
	 */
	UNAVAILABLE_CONSUMER_TAG(502, "No consumer tag",
			"The server did not return the consumer tag in time. The network or the brokers may be overloaded."),
	CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL(503, "Wait ended: channel",
			"The wait for a message ended because the channel or its connection has been shut down."),
	CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED(504, "Wait ended: consumer cancelled",
			"The wait for a message ended because the consumer was cancelled."),
	CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED(505, "Wait ended: interrupted",
			"The wait for a message ended because the waiting thread was interrupted."),
	CONSUMER_CANCELLATION(506, "Consumer not cancelled",
			"The consumer could not be cancelled. It may be an unexpected error or an unknown consumer tag.");

	/**
	 * Codes range from 100 to 506 and group by their hundreds, so PUBLISHING_CULPRIT_CHANNEL holds
	 * 400.
	 */
	private final int code;
	private final String shortDescription;
	private final String longDescription;

	/**
	 * Enum constructors are implicitly private, so the constants above are the only instances.
	 */
	private Errors(int code, String shortDescription, String longDescription) {
		this.code = code;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}

	public int getCode() {
		return code;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}
}
