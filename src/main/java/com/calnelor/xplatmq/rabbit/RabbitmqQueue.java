/*
 * A mutable bean that the configuration binder fills, one per list entry. Every value is stored
 * exactly as written in the properties, and priority and expires stay text, so any numeric meaning
 * or range check belongs to the code that declares the queue. The three flags are plain booleans,
 * so an entry can only switch them on or off.
 */
package com.calnelor.xplatmq.rabbit;

/**
 * One configured queue. A flag left out takes the default of a plain Queue: durable, not exclusive,
 * not auto-delete.
 */
public class RabbitmqQueue {
    private String name;
    private String exchangeName;
    private String routingKey;
    /**
     * Kept as text and never parsed here; a non-numeric value passes through unchanged.
     */
    private String priority;
    /**
     * Also text, with no unit or range applied in this class.
     */
    private String expires;
    private boolean durable = true;
    private boolean exclusive;
    private boolean autoDelete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public boolean getDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public boolean getExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public boolean getAutoDelete() {
        return autoDelete;
    }

    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }
}
