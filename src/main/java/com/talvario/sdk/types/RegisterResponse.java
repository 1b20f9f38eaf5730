package com.talvario.sdk.types;

public class RegisterResponse<T extends CoreProfile> extends LoginRegisterResponse<T> {
}
