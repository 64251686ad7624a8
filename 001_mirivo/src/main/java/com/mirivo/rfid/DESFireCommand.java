/*
 * Maps each DESFire command name to its command code, which is kept in the public value field so a
 * caller can put it into a frame.
 */
package com.mirivo.rfid;

/**
 * DESFire native command codes.
 */
public enum DESFireCommand {
    AbortTransaction(0xA7),
    /**
     * Authentication has five separate codes: Authenticate, AuthenticateISO and AuthenticateAES,
     * plus the EV2First and EV2NonFirst pair.
     */
    Authenticate(0x0A),
    AuthenticateAES(0xAA),
    AuthenticateEV2First(0x71),
    AuthenticateEV2NonFirst(0x77),
    AuthenticateISO(0x1A),
    ChangeFileSettings(0x5F),
    ChangeKey(0xC4),
    ChangeKeyEV2(0xC6),
    ChangeKeySettings(0x54),
    ClearRecordFile(0xEB),
    CommitReaderID(0xC8),
    CommitTransaction(0xC7),
    CreateApplication(0xCA),
    CreateBackupDataFile(0xCB),
    CreateCyclicRecordFile(0xC0),
    CreateDelegatedApplication(0xC9),
    CreateLinearRecordFile(0xC1),
    CreateStdDataFile(0xCD),
    CreateTransactionMACFile(0xCE),
    CreateValueFile(0xCC),
    Credit(0x0C),
    Debit(0xDC),
    DeleteApplication(0xDA),
    DeleteFile(0xDF),
    FinalizeKeySet(0x57),
    Format(0xFC),
    FreeMem(0x6E),
    GetApplicationIDs(0x6A),
    GetCardUID(0x51),
    GetDFNames(0x6D),
    GetDelegatedInfo(0x69),
    GetFileIDs(0x6F),
    GetFileSettings(0xF5),
    GetISOFileIDs(0x61),
    GetKeySettings(0x45),
    GetKeyVersion(0x64),
    GetValue(0x6C),
    GetVersion(0x60),
    InitializeKeySet(0x56),
    LimitedCredit(0x1C),
    /**
     * Commands that move file data come in pairs, one with native chaining and one with ISO
     * chaining. The two forms have different codes, so a caller must pick the form that matches
     * the chaining it uses.
     */
    ReadDataNativeChaining(0xBD),
    ReadDataISOChaining(0xAD),
    ReadRecordsNativeChaining(0xBB),
    ReadRecordsISOChaining(0xAB),
    RollKeySet(0x55),
    SelectApplication(0x5A),
    SetConfiguration(0x5C),
    UpdateRecordNativeChaining(0xDB),
    UpdateRecordISOChaining(0xBA),
    WriteDataNativeChaining(0x3D),
    WriteDataISOChaining(0x8D),
    WriteRecordNativeChaining(0x3B),
    WriteRecordISOChaining(0x8B);

    /**
     * Each code fits in one byte, ranging from 0x0A (Authenticate) up to 0xFC (Format).
     */
    public final int value;

    DESFireCommand(int value) {
        this.value = value;
    }
}
