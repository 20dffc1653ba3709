package net.ixvaza.streaming.hw;

/**
 * Converts NV21 camera frames for an encoder; video sources receive it in their encoding hooks.
 */
public class NV21Convertor {
}
