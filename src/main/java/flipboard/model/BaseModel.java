package flipboard.model;

/** Base of the models that are fetched from the server. */
public abstract class BaseModel {
}
