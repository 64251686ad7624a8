package com.mirivo.rfid;

import java.io.IOException;

public class ISO14443BCard extends ContactlessCard
{
    public ISO14443BCard(RFIDModule module)
    {
        super(module);
    }
    
    @Override
    public boolean initialize() throws IOException
    {
        // Type and UID are already set from the detection data.
        return true;
    }
}
