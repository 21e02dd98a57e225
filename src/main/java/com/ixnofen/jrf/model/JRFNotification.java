/*
 * Empty model type that declares no fields or methods.
 */
package com.ixnofen.jrf.model;

public class JRFNotification {
}
