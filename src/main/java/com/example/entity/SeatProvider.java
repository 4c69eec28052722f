package com.example.entity;

/** Marks a block whose {@link SeatEntity} seats stay alive while someone rides them. */
public interface SeatProvider {
}
