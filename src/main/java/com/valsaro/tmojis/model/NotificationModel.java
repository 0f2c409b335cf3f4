/*
 * An empty class with no fields or behaviour of its own.
 */
package com.valsaro.tmojis.model;

public class NotificationModel {

}
