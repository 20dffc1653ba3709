package com.lanravo.model;

/**
 * A match being played.
 */
public class Match {
}
