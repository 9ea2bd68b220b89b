/*
 * Holds the fields of one failed delivery and turns them into one log line through toString. The
 * class has only setters, so that text is the only way its values are read.
 */
package com.calnelor.xplatmq.rabbit;

/**
 * The record of a message whose listener failed, as MqErrorHandler logs it.
 */
public class MqExceptionEntity {
    private String messageId;
    private String exchangeName;
    private String routingKey;
    private String msgContent;
    private String msgHeader;
    private String remark;

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setMsgHeader(String msgHeader) {
        this.msgHeader = msgHeader;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        // Values are joined as they are and null fields print as null, which is why an empty
        // exchange shows up in the log as exchangeName= followed directly by a comma.
        return "MqExceptionEntity{messageId=" + messageId + ", exchangeName=" + exchangeName + ", routingKey="
                + routingKey + ", msgContent=" + msgContent + ", msgHeader=" + msgHeader + ", remark=" + remark + "}";
    }
}
