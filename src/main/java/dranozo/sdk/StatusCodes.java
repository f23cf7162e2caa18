/*
 * Holds the HTTP status code 404, which means Not Found, as a shared static value.
 */
package dranozo.sdk;

class StatusCodes {
    public static int notFound = 404;
}
