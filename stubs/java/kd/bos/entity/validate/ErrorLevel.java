/*
 * Stand-in for the business platform: the level of a validation message. Errors stop their row;
 * a warning stops it unless the option ignorewarn is "true".
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
