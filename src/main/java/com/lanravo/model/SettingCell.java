/*
 * A setting's name and value; LanravoPreferences stores each value under its name.
 */
package com.lanravo.model;

/**
 * One server setting, by name.
 */
public class SettingCell {
    public String name;
    public String value;
}
