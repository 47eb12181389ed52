package com.zentetix.miacore.attendances.data;

/**
 * What an attendance request asks for: its type, one or all, the event, the ticket code and the
 * text the tickets must match (the filter query, which the service applies).
 */
public class AttendanceData {

    private final Type type;
    private final Quantity quantity;
    private final String event;
    private final String ticket;
    private final String query;

    public AttendanceData(Type type, Quantity quantity, String event, String ticket, String query) {
        this.type = type;
        this.quantity = quantity;
        this.event = event;
        this.ticket = ticket;
        this.query = query;
    }

    public Type getType() {
        return type;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getEvent() {
        return event;
    }

    public String getTicket() {
        return ticket;
    }

    public String getQuery() {
        return query;
    }
}
