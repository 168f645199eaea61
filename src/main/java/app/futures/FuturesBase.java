/*
 * The base Futures extends; it holds nothing that Futures calls.
 */
package app.futures;

abstract class FuturesBase {
}
