/*
 * Empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.garmenia.connection;

public abstract interface Model {
}
