/*
 * Stand-in for the platform's result codes.
 */
package kd.bos.service;

public enum ResultCodeEnum {
    SUCCESS
}
