/*
 * Stand-in for the Facebook SDK's Graph response.
 */
package com.facebook;

/**
 * Empty, unlike the SDK's response, which holds the reply and its error.
 */
public class GraphResponse {
}
