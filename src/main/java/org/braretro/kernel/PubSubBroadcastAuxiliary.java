/*
 * Wraps the RabbitMQ client calls for broadcast messaging over fanout exchanges, with one publish
 * path and several consume paths. Each broker step sits in its own private helper. The helper
 * turns a ShutdownSignalException or IOException into a MessageBusDriverException that carries the
 * code and descriptions of a matching Errors entry. Channel creation also turns a
 * SingletonObjectException into one. Publishing gets a channel on a publish connection, declares
 * the exchange, sends one persistent message and closes the channel. Consuming declares the
 * exchange, declares a server-named queue, binds it, starts a consumer and waits for its tag; the
 * single-push path then takes one message and cancels, while the continuous paths keep the channel
 * open and register the consumer.
 */
package org.braretro.kernel;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.exceptions.SingletonObjectException;
import org.braretro.utils.StackTraceInfo;

/**
 * Both Publish and Consume operations. The generic code.
 */
final class PubSubBroadcastAuxiliary {
    
    /**
     * Passed to every exception facade call as the class that raised the error, next to the method
     * name taken from StackTraceInfo.
     */
    private static String className = PubSubBroadcastAuxiliary.class.getSimpleName();
    private static Logger logger = Logger.getLogger(PubSubBroadcastAuxiliary.class);
    /**
     * Prefix for every log line written here, so warnings and traces from this helper can be told
     * apart from other driver classes.
     */
    private static String logHeader = "MESSAGE BUS DRIVER: " + className + "#: ";


    /**
     * Opens a fresh channel for a publish operation, leaving connection choice to the singletons:
     * the tracker picks a box, and the resources manager maps that box to a publish connection.
     * The caller owns the returned channel and must close it.
     */
    private Channel createPublishChannel() throws MessageBusDriverException {

        Channel channel = null;
        String box;
        Connection conn = null;

        // The three lookups must run in this order, because the connection is found by the box and
        // the channel is created on that connection.
        try {
            // A box for a channel within a connection...
            box = SingletonConnectionsTracker.getUniqueInstance().getEffectivePublishBox();

            // The publish connection holding that box
            conn = SingletonResourcesManager.getUniqueInstance().getPublishConnection(box);

            // A channel within a connection, then...
            channel = conn.createChannel();
        } catch (ShutdownSignalException sse) {
            
            // A shutdown signal while opening a channel is blamed on the connection, so it gets
            // the CREATING_CHANNEL_CULPRIT_CONN code rather than the server-or-network one used
            // for IOException below.
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we tried to create a PUBLISH channel. The exception message was: " +
                    sse.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_CONN.getCode();
            exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getLongDescription();
            throw exception;
            
        } catch (IOException e) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to create a PUBLISH channel. The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
            
        } catch (SingletonObjectException e) {
            
            // A SingletonObjectException from either singleton is reported as exhausted publish
            // connections, whatever the exception message says.
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a SingletonObjectException when we tried to create a PUBLISH channel. The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.PUBLISH_CONNECTIONS_EXHAUSTED.getCode();
            exception.SHORT_DESCRIPTION = Errors.PUBLISH_CONNECTIONS_EXHAUSTED.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.PUBLISH_CONNECTIONS_EXHAUSTED.getLongDescription();
            throw exception;
            
        }

        // Non-null here, since every failure before this point has thrown.
        return channel;
    }
    
    /**
     * Mirrors createPublishChannel, but asks the tracker for the effective consume box and the
     * resources manager for a consume connection. The continuous-push paths keep the channel open,
     * so the connections used for consuming are chosen here. Error mapping is the same except that
     * a SingletonObjectException becomes CONSUME_CONNECTIONS_EXHAUSTED.
     */
    private Channel createConsumeChannel() throws MessageBusDriverException {

        Channel channel = null;
        String box;
        Connection conn = null;

        try {
            // A box for a channel within a connection...
            box = SingletonConnectionsTracker.getUniqueInstance().getEffectiveConsumeBox();

            // The consume connection holding that box
            conn = SingletonResourcesManager.getUniqueInstance().getConsumeConnection(box);

            // A channel within a connection, then...
            channel = conn.createChannel();
        } catch (ShutdownSignalException sse) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we tried to create a CONSUME channel. The exception message was: " +
                    sse.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_CONN.getCode();
            exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_CONN.getLongDescription();
            throw exception;
            
        } catch (IOException e) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to create a CONSUME channel. The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CREATING_CHANNEL_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
            
        } catch (SingletonObjectException e) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a SingletonObjectException when we tried to create a CONSUME channel. The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CONSUME_CONNECTIONS_EXHAUSTED.getCode();
            exception.SHORT_DESCRIPTION = Errors.CONSUME_CONNECTIONS_EXHAUSTED.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CONSUME_CONNECTIONS_EXHAUSTED.getLongDescription();
            throw exception;
            
        }

        return channel;
    }

    /**
     * Declares a fanout exchange with the client's default flags. Declaring an exchange that
     * already exists with the same type and flags succeeds, so publishers and subscribers can each
     * declare before use, in any order. A clash in type or flags fails on the broker side and ends
     * up in one of the two catches below.
     */
    private void exchangeDeclare(Channel channel, String exchangeName) throws MessageBusDriverException {

        try {
            // Fanout sends a copy of each message to every queue bound to the exchange, which is
            // what makes this a broadcast.
            channel.exchangeDeclare(exchangeName, "fanout");
        } catch (ShutdownSignalException sse) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we tried to declare a exchange. The exception message was: " +
                    sse.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_CHANNEL.getLongDescription();
            throw exception;
            
        } catch (IOException ioe) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to declare a exchange. The exception message was: " +
                    ioe.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
            
        }
        
    }
    
    /**
     * Closes a channel for cleanup and never throws: both failure kinds are only logged as
     * warnings, so a close on an already-closed channel or a dead connection does not hide the
     * exception the caller is about to throw.
     */
    private void closeChannel(Channel channel) {

        try {
            channel.close();
        } catch (ShutdownSignalException sse) {
            
            logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a ShutdownSignalException when we tried to close the current channel. " +
                    "Probably,it was already closed, or maybe the connection failed. " +
                    "The exception message was: " + sse.getMessage());
            
        } catch (IOException ioe) {
            
            logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a IOException when we tried to close the current channel. " +
                    "Probably,it was already closed, or maybe the connection failed. " +
                    "Maybe there was a network issue. The exception message was: " +
                    ioe.getMessage());
            
        }
        
    }
    
    /**
     * Declares a queue with no arguments, so the broker picks its name and the queue is
     * non-durable, exclusive to this channel's connection, and auto-deleted once its last consumer
     * goes. The returned name is the only handle to it, so it must be used for the bind and
     * consume that follow.
     */
    private String declareAndGetAutonamedQueue(Channel channel) throws MessageBusDriverException {

        String queueName = null;
        
        try {
            // Each call makes a new queue, so each subscriber gets its own copy of every broadcast
            // message instead of sharing one queue with other subscribers.
            queueName = channel.queueDeclare().getQueue();
        } catch (ShutdownSignalException sse) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we tried to declare a queue in the channel and get its server-generated name. The exception message was: " +
                    sse.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_CHANNEL.getLongDescription();
            throw exception;
            
        } catch (IOException ioe) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to declare a queue in the channel and get its server-generated name. The exception message was: " +
                    ioe.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.DECLARING_QUEUE_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
            
        }
        
        return queueName;
    }

    /**
     * Must follow exchangeDeclare and declareAndGetAutonamedQueue: binding to a missing exchange
     * or queue fails on the broker and is reported through the catches below.
     */
    private void bindQueueToExchange(Channel channel, String queueName, String exchangeName) throws MessageBusDriverException {

        try {
            // A fanout exchange ignores the routing key.
            channel.queueBind(queueName, exchangeName, "");
        } catch (ShutdownSignalException sse) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we tried to bind a queue to a exchange using the current channel. The exception message was: " +
                    sse.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.BINDING_QUEUE_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_CHANNEL.getLongDescription();
            throw exception;
            
        } catch (IOException ioe) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to bind a queue to a exchange using the current channel. The exception message was: " +
                    ioe.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.BINDING_QUEUE_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
            
        }
        
    }

    /**
     * Starts delivery from the queue into the given consumer and returns the tag the broker gives
     * it. With autoAck true, as every caller here passes, a message counts as acknowledged as soon
     * as it is sent, so it is not redelivered if processing fails.
     */
    private String basicConsume(Channel channel, String queueName, boolean autoAck, DefaultConsumer consumer)
            throws MessageBusDriverException {

        String consumerTag = null;
        
        try {
            consumerTag = channel.basicConsume(queueName, autoAck, consumer);
        } catch (ShutdownSignalException sse) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we tried to execute a basicConsume using the current channel. " +
                    "The exception message was: " +
                    sse.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.BASICCONSUME_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_CHANNEL.getLongDescription();
            throw exception;
            
        } catch (IOException ioe) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to execute a basicConsume using the current channel. The exception message was: " +
                    ioe.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.BASICCONSUME_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.BASICCONSUME_CULPRIT_SERVER_OR_NET.getLongDescription();
            throw exception;
            
        }
        
        return consumerTag;
    }
    
    // -------------------------------------
    // Main methods
    // -------------------------------------
    
    void BasicSend(String exchangeName, byte[] message) throws MessageBusDriverException {

        // Publishes one message to every queue currently bound to the exchange. If no queue is
        // bound at that moment, the message goes nowhere and no error is raised. A new channel is
        // opened and closed per call, so nothing is left open after a successful send.
        Channel channel = null;
        
        // Channel for any publish operation...
        channel = createPublishChannel();

        // Declare a fanout exchange
        exchangeDeclare(channel, exchangeName);
        
        // The routing key is empty because fanout ignores it. PERSISTENT_BASIC marks the message
        // persistent, but the subscriber queues made here are non-durable, so it only outlives a
        // broker restart if some other durable queue is bound.
        try {
            channel.basicPublish(exchangeName,
                                      "",
                                      MessageProperties.PERSISTENT_BASIC,
                                      message);
        } catch (ShutdownSignalException sse) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we tried to publish (PubSub-Broadcast). The exception message was: " +
                    sse.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.PUBLISHING_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.PUBLISHING_CULPRIT_CHANNEL.getLongDescription();
            throw exception;
            
        } catch (IOException ioe) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to publish (PubSub-Broadcast). The exception message was: " +
                    ioe.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getCode();
            exception.SHORT_DESCRIPTION = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.PUBLISHING_CULPRIT_SERVER_OR_NET.getLongDescription();
            // Only the IOException path closes the channel before throwing; the shutdown case
            // above throws at once.
            closeChannel(channel);
            throw exception;
            
        }
        
        // Reached only when the publish call returned without an exception.
        closeChannel(channel);
    }
    
    /**
     * Subscribes just long enough to take one message from the exchange. It binds a private queue,
     * waits for one delivery, then cancels the consumer and closes the channel. A null timeout
     * waits with no limit; otherwise the value goes to QueueingConsumer.nextDelivery, which counts
     * in milliseconds. Only messages published after the bind can arrive, since the queue does not
     * exist before then. For example, with timeout 5000 and nothing published within five seconds,
     * delivery stays null and the method returns null.
     */
    byte[] NonDurableQueue_SinglePush(String exchangeName, Long timeout) throws MessageBusDriverException {

        Channel channel = null;
        
        // Channel for any consume operation...
        channel = createConsumeChannel();
        
        exchangeDeclare(channel, exchangeName);
        
        // Actually this queue
        // is non-durable, exclusive and autodelete.
        // Also its name will be server-generated.
        String queueName = null;
        queueName = declareAndGetAutonamedQueue(channel);

        // For the subscription to this exchange...
        bindQueueToExchange(channel, queueName, exchangeName);
        
        // Consumer creation... To get a single item from the just
        // created queue and to be able to cancel the delivery afterwards.
        boolean autoAck = true;
        // QueueingConsumer buffers each delivery in memory, so nextDelivery below can pull from it
        // on this thread while the client's own thread feeds it.
        QueueingConsumer consumer = new QueueingConsumer(channel);
        basicConsume(channel, queueName, autoAck, consumer);
        
        // Wait for consumptive readiness...
        ConsumersReadyChecker checker = new ConsumersReadyChecker();
        try {
            // If the readiness check throws, the channel is closed first so the consumer and its
            // auto-delete queue do not stay open on a shared consume connection.
            checker.checkConsumerTag(consumer);
        } catch (MessageBusDriverException e) {
            // Closing the channel also ends the consumer, whose tag may still come.
            closeChannel(channel);
            throw e;
        }
        
        QueueingConsumer.Delivery delivery = null;
        try {
            // The timeout is a boxed Long, so null is a real case here and picks the blocking
            // overload; a value of 0 goes to the timed overload.
            if (timeout == null) {
                // Blocks until an item arrives
                delivery = consumer.nextDelivery();
            } else {
                // Null if the timeout expires
                delivery = consumer.nextDelivery(timeout.longValue());
            }
        } catch (ShutdownSignalException e) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ShutdownSignalException when we we were waiting for an item using the current channel and consumer. The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL.getCode();
            exception.SHORT_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CULPRIT_CHANNEL.getLongDescription();
            throw exception;

        } catch (ConsumerCancelledException e) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a ConsumerCancelledException when we we were waiting for an item using the current channel. " +
                    "The consumer was cancelled. The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED.getCode();
            exception.SHORT_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_CANCELLED.getLongDescription();
            closeChannel(channel);
            throw exception;

        } catch (InterruptedException e) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a InterruptedException in the consumer when we were waiting for an item using the current channel. " +
                    "The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED.getCode();
            exception.SHORT_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CONSUMER_NEXTDELIVERY_CONSUMER_INTERRUPTED.getLongDescription();
            // Closing the channel also cancels the consumer, so its queue goes.
            closeChannel(channel);
            throw exception;

        }

        // Stays null when the wait timed out, and a null return is how the caller tells a timeout
        // from an empty message body.
        byte[] messageBody = null;

        if (delivery != null) {
            messageBody = delivery.getBody();
        }

        // The consumer is cancelled even when no message came, so the broker stops sending to it
        // and its auto-delete queue is removed. Any message that arrives between the delivery and
        // this cancel sits in the consumer's buffer and is dropped, because it was already
        // acknowledged automatically.
        try {
            channel.basicCancel(consumer.getConsumerTag());
        } catch (IOException e) {
            
            MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(
                    "There was a IOException when we tried to cancel the consumer. " +
                    "It could be an unexpected error or maybe the 'consumerTag' was unknown. " +
                    "The exception message was: " +
                    e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
            exception.CODE = Errors.CONSUMER_CANCELLATION.getCode();
            exception.SHORT_DESCRIPTION = Errors.CONSUMER_CANCELLATION.getShortDescription();
            exception.LONG_DESCRIPTION = Errors.CONSUMER_CANCELLATION.getLongDescription();
            closeChannel(channel);
            throw exception;
            
        }
        
        // After cancellation...
        closeChannel(channel);
        
        return messageBody;
    }

    // "Set & Forget", binding the consumer.
    private CustomConsumer NDQContinuousPushBinding(String exchangeName, LinkedBlockingQueue<byte[]> resultsQueue) throws MessageBusDriverException {

        // Does the full subscribe sequence for a long-lived subscriber and returns the consumer,
        // with its channel still open. The channel is not closed here on success, because the
        // consumer lives on it and closing it would stop deliveries.
        Channel channel = null;
        
        // Channel for any consume operation...
        channel = createConsumeChannel();
        
        exchangeDeclare(channel, exchangeName);
        
        // And again, exclusive, autodelete and non-durable queue...
        String queueName = null;
        queueName = declareAndGetAutonamedQueue(channel);

        bindQueueToExchange(channel, queueName, exchangeName);
        
        boolean autoAck = true;
        
        // The consumer holds its exchange name, a fixed mode label, its channel and the caller's
        // results queue. The label and exchange name are given again for every binding of a
        // continuous-push consumer.
        CustomConsumer consumer = new CustomConsumer(exchangeName, "PubSubBroadcast_NonDurableQueue_ContinuousPush", channel, resultsQueue);
        
        basicConsume(channel, queueName, autoAck, consumer);
        
        // Wait for consumptive readiness...
        ConsumersReadyChecker checker = new ConsumersReadyChecker();
        // Unlike the single-push path, a failed readiness check here throws without closing the
        // channel.
        checker.checkConsumerTag(consumer);
        
        return consumer;
    }
    
    // "Set & Forget", using NDQContinuousPushBinding.
    String NonDurableQueue_ContinuousPush(String exchangeName, LinkedBlockingQueue<byte[]> resultsQueue) throws MessageBusDriverException {

        // Subscribes for good and returns a tag the client app keeps. On a first subscription, the
        // client-owned tag is simply the broker's consumer tag, so both names are equal until a
        // later re-subscription gives the consumer a new server tag under the old client-owned
        // one.
        CustomConsumer consumer = null;
        
        consumer = NDQContinuousPushBinding(exchangeName, resultsQueue);
        logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the consumer with server-side consumer tag '" + consumer.getConsumerTag() + "' has been subscribed to the exchange '" + exchangeName + "'. ");

        consumer.setClientOwnedConsumerTag(consumer.getConsumerTag());
        
        // Stores the consumer together with its channel in the resources manager, which is the
        // only reference to the open channel once this method returns.
        SingletonResourcesManager.getUniqueInstance().putConsumerAndChannelInRepository(consumer);
        logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the consumer with consumer tag '" + consumer.getConsumerTag() + "' has been stored in the repository." +
                " It keeps the pointer to its parent channel. " +
                " We will return that same tag to the client app.");
        
        return consumer.getConsumerTag();
    }
    
    // Fake. For logical internal use only
    String fakeNonDurableQueue_ContinuousPush(String exchangeName, LinkedBlockingQueue<byte[]> resultsQueue) {

        // Builds a consumer with a null channel and makes no broker call at all. That is why this
        // method declares no MessageBusDriverException and never calls createConsumeChannel.
        CustomConsumer consumer = new CustomConsumer(exchangeName, "PubSubBroadcast_NonDurableQueue_ContinuousPush", null, resultsQueue);
        logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() +
                ": we're FAKING a push and we fake the consumer." +
                " It will be actually subscribed as soon as there's a consume connection available." +
                " We will subcribe then to the exchange '" + exchangeName + "'. ");
        
        // The tag joins a fixed prefix, the exchange name, the current time in milliseconds and a
        // random UUID. For exchange "news" it looks like TEMPORARY_news_<millis>_<uuid>. The UUID
        // keeps two calls in the same millisecond for the same exchange from colliding.
        String fakeCOConsumerTag = "TEMPORARY_" + exchangeName + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID();
        
        // No server tag exists yet, so the made-up tag is the only key the repository and the
        // client have for this consumer.
        consumer.setClientOwnedConsumerTag(fakeCOConsumerTag);
        
        SingletonResourcesManager.getUniqueInstance().putConsumerAndChannelInRepository(consumer);
        logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the temporary FAKED consumer with temporary client-owned consumer tag '" + fakeCOConsumerTag + "' has been stored in the repository." +
                " We will return that same tag to the client app.");
        
        return fakeCOConsumerTag;
    }
    
    /**
     * Binds a new consumer on a new channel and queue to the same exchange, but keeps the client's
     * existing tag. A caller holding a tag from fakeNonDurableQueue_ContinuousPush or an earlier
     * subscription can keep using it. The broker-side tag changes with each binding and is only
     * logged here.
     */
    String NonDurableQueue_reContinuousPush(String exchangeName, LinkedBlockingQueue<byte[]> resultsQueue, String clientOwnedConsumerTag) throws MessageBusDriverException {

        CustomConsumer consumer = null;
        
        consumer = NDQContinuousPushBinding(exchangeName, resultsQueue);
        logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the consumer with client-owned consumer tag '" + clientOwnedConsumerTag + "' has been RE-subscribed to the exchange '" + exchangeName + "'." +
                " Its consumer tag in the server side is: " + consumer.getConsumerTag());

        // Must come before the repository call so the consumer is stored under the client-owned
        // tag and not under its new server tag.
        consumer.setClientOwnedConsumerTag(clientOwnedConsumerTag);
        
        // The consumer is stored again under the same client-owned tag,
        // keeping a pointer to its new channel.
        SingletonResourcesManager.getUniqueInstance().putConsumerAndChannelInRepository(consumer);
        logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the consumer with client-owned consumer tag '" + clientOwnedConsumerTag + "' has been stored in the repository." +
                " It keeps the pointer to its parent channel.");
        
        // Returns the tag passed in, not the new server tag, so the value the client already holds
        // stays valid.
        return consumer.getClientOwnedConsumerTag();
    }
    
}
