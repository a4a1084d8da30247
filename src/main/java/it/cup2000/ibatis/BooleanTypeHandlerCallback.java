/*
 * Maps Java Boolean values to integer columns for iBATIS: reading turns 0 and 1 into FALSE and
 * TRUE, writing stores 1 or 0, and valueOf converts a string into a Boolean.
 */
package it.cup2000.ibatis;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;

/**
 * Indica come salvare i Boolean sul database facendo in modo che
 * TRUE sia salvato come 1 e FALSE come 0.
 */
public class BooleanTypeHandlerCallback implements TypeHandlerCallback
{
    // Metodo richiesto dall'interfaccia
    public Object getResult(ResultGetter getter) throws SQLException
    {
        int dbValue = getter.getInt();
        switch (dbValue)
        {
            case 0 :
                return Boolean.FALSE;
            case 1 :
                return Boolean.TRUE;
            default :
                // Any value other than 0 or 1, e.g. 2 or -1, is rejected with SQLException rather
                // than coerced to a Boolean.
                throw new SQLException("unexpected value " + dbValue
                        + " found for boolean col");
        }
    }

    // metodo richiesto dall'interfaccia
    public void setParameter(ParameterSetter setter, Object parameter)
            throws SQLException
    {
        // A null parameter throws NullPointerException here, and a non-Boolean one throws
        // ClassCastException.
        boolean paramVal = ((Boolean) parameter).booleanValue();

        if (paramVal == true)
            setter.setInt(1);
        else
            setter.setInt(0);
    }

    public Object valueOf(String s)
    {
        // Only the exact string "1" gives TRUE; "0", "true" and null all give FALSE.
        return "1".equals(s) ? Boolean.TRUE : Boolean.FALSE;
    }
}
