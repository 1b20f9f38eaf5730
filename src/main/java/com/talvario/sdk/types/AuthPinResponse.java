package com.talvario.sdk.types;

public class AuthPinResponse<T extends CoreProfile> extends LoginRegisterResponse<T> {
}
