package com.mirivo.rfid;

import java.io.IOException;

public class FeliCaCard extends ContactlessCard
{
    public FeliCaCard(RFIDModule module)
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
