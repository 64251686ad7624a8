package com.mirivo.rfid;

import java.io.IOException;

public class ISO15693Card extends ContactlessCard
{
    public ISO15693Card(RFIDModule module)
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
