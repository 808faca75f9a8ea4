package ir.brabetix.madyar.Entities;

/**
 * Has no fields or methods; instances carry no data.
 */
public class Invoice {
}
