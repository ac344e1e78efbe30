/*
 * Empty class with no fields, constructors or methods.
 */
package com.ixvavik.war.ai;

public class ActionEvent {
}
