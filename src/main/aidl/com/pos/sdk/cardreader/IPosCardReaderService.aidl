package com.pos.sdk.cardreader;

/** The terminal's card reader service "com.pos.service.cardreader": one reader binder per reader type. */
interface IPosCardReaderService {
    int getSupportTypes();
    IBinder getCardReaderByType(int cardReaderType);
}
