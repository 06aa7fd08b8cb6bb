package com.ralvivan;

/**
 * The base of the local socket channels' client side.
 */
public abstract class LocalChannelBase
{
}
