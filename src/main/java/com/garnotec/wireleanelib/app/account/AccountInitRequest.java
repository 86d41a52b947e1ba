package com.garnotec.wireleanelib.app.account;

/**
 * {@code EMCServiceRequest} for initializing {@code WirelaneAccountService}.
 */
public final class AccountInitRequest extends AccountServiceRequest {
}
