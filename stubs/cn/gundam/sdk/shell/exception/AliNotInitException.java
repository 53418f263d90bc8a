// Stand-in for the channel game SDK's checked exception of the same name.
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
}
