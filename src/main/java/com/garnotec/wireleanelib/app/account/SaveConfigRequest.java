package com.garnotec.wireleanelib.app.account;

/**
 * A request to save the current {@code DomainConfig}.
 */
public final class SaveConfigRequest extends AccountServiceRequest {
}
