/* Stand-in for the host platform's message level. */
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error, Warning
}
