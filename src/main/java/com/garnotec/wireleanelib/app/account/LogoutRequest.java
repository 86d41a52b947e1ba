package com.garnotec.wireleanelib.app.account;

/**
 * An {@code EMCRequestListener} Request that asks for logging out from the system.
 */
public final class LogoutRequest extends AccountServiceRequest {
}
