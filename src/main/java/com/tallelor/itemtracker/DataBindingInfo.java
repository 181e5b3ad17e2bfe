/*
 * Empty class that declares no fields, methods or constructors.
 */
package com.tallelor.itemtracker;

public class DataBindingInfo {
}
