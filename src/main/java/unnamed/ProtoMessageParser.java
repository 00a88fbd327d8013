/*
 * Reads one JSON tree element from a token reader, turning an empty document into the null
 * element. An end of input after the first token, malformed syntax, I/O errors and bad numbers are
 * each wrapped in JsonParseFailure.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public abstract class ProtoMessageParser {

    public static JsonTreeElement parseFrom(JsonTokenReader reader) {
        boolean isEmpty = true;
        try {
            // peek runs first so that input ending before any token can be told apart from input
            // ending inside a value. isEmpty becomes false only after peek succeeds.
            reader.peek();
            isEmpty = false;
            return (JsonTreeElement) TypeAdapterRegistry.JSON_ELEMENT.read(reader);
        }
        catch(EOFException e) {
            // an empty document yields the null element
            if (!isEmpty) {
                throw new JsonParseFailure(e);
            }
            return JsonNullValue.INSTANCE;
        }
        catch(MalformedJsonFailure malformed) {
            throw new JsonParseFailure(malformed);
        }
        catch(IOException ioException) {
            throw new JsonParseFailure(ioException);
        }
        catch(NumberFormatException numberFormatException) {
            throw new JsonParseFailure(numberFormatException);
        }
    }
}
