/*
 * Value holder for one weight record with no setters; the string constructor parses an ISO date
 * and keeps the notes, while the others leave notes null and the no-argument one also leaves the
 * date null.
 */
package com.garrania.weighttracker.data;

import java.util.Date;

import com.garrania.weighttracker.util.WeightUtils;

// A single weight record with its date and notes
public class WeightEntry {

    private double weight;
    private Date date;
    private String notes;


    WeightEntry() {
        weight = 0;
        date = null;
    }

    WeightEntry(Date date, double weight) {
        this.date = date;
        this.weight = weight;
    }

    WeightEntry(String strDate, double weight, String notes) {
        date = WeightUtils.parseIsoDate(strDate);
        this.weight = weight;
        this.notes = notes;
    }

    public double getWeight() {
        return weight;
    }

    public Date getDate() {
        return date;
    }

    public String getNotes() {
        return notes;
    }
}
